// Stand-in for the linphone SIP engine, a device-level host that can't be had here: a presence
// buddy. The callers only name the type in listener methods; the stand-in never creates one.
package org.linphone.core;

public interface LinphoneFriend {
}
