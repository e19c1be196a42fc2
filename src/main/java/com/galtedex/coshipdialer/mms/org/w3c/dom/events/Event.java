package com.galtedex.coshipdialer.mms.org.w3c.dom.events;

/**
 * Something that happened to a part of a message's presentation (it began, ended, was changed),
 * handed to the media models so they can tell their observers.
 */
public interface Event {
    /** The kind of event, such as "SmilMediaStart" or "SmilMediaEnd". */
    String getType();

    /** When it happened, in milliseconds since 1970. */
    long getTimeStamp();
}
