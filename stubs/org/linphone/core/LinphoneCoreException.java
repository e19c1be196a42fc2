// Stand-in for the linphone SIP engine, a device-level host that can't be had here: the checked
// exception the core throws when an address does not parse or an operation can't be done.
package org.linphone.core;

public class LinphoneCoreException extends Exception {
    public LinphoneCoreException(String message) {
        super(message);
    }
}
