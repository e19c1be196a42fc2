/*
 * Holds string keys for user setting items: nickname, personal feeling, and ringtones for outgoing
 * and incoming calls.
 */
package com.galtedex.coshipdialer.provider;

public class Information {
    // item value
    public static final String NICK_NAME = "nickname";
    public static final String PERSONAL_FEELING = "feelings";
    public static final String OUT_CALL_RINGTONE = "outcall_ringtone";
    public static final String IN_CALL_RINGTONE = "incall_ringtone";
}
