// Stand-in for the SyncML client library that the contacts sync glue drives (outside code that no
// registry serves): only the members the glue calls, with a plain HTTP exchange against the sync
// server stand-in (stubs/standin/sync/SyncServer).
package com.gallavio.client.localization;

/**
 * The client's texts in the user's language.
 */
public interface Localization {

    /** The text for key; the key itself when there is none. */
    String getLanguage(String key);
}
