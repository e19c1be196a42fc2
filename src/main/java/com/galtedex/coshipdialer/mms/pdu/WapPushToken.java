package com.galtedex.coshipdialer.mms.pdu;

public class WapPushToken {
    public static final int TAG_SI = 0x45;

    public static final int TAG_SL = 0x85;

    public static final int TAG_DESCRIPTION = 3;

    public static final int TAG_SI_1_0_PUB_ID = 5;

    public static final int TAG_SL_1_0_PUB_ID = 6;

    /**
     * Each href start code expands to its prefix string; the EMPTY variant adds none, so that href
     * is built only from what follows.
     */
    public static final int ATTRIBUTE_SI_START_HREF = 0xC;

    public static final int ATTRIBUTE_SI_START_HREF_EMPTY = 0xB;

    public static final int ATTRIBUTE_SI_START_HREF_WWW = 0xD;

    public static final int ATTRIBUTE_SI_START_HREF_S = 0xE;

    public static final int ATTRIBUTE_SI_START_HREF_S_WWW = 0xF;

    public static final int ATTRIBUTE_SI_START_ACTION_SIGNAL_NONE = 5;

    public static final int ATTRIBUTE_SI_START_ACTION_SIGNAL_LOW = 6;

    public static final int ATTRIBUTE_SI_START_ACTION_SIGNAL_MEDIUM = 7;

    public static final int ATTRIBUTE_SI_START_ACTION_SIGNAL_HIGH = 8;

    public static final int ATTRIBUTE_SI_START_ACTION_DELETE = 9;

    public static final int ATTRIBUTE_SI_START_SI_ID = 0x11;

    public static final int ATTRIBUTE_SI_START_CLASS = 0x12;

    public static final int ATTRIBUTE_SI_START_SI_EXPIRES = 0x10;

    public static final int ATTRIBUTE_SI_CREATED = 0xA;

    public static final int ATTRIBUTE_SL_START_HREF = 9;

    public static final int ATTRIBUTE_SL_START_HREF_EMPTY = 8;

    public static final int ATTRIBUTE_SL_START_HREF_WWW = 0xA;

    public static final int ATTRIBUTE_SL_START_HREF_S = 0xB;

    public static final int ATTRIBUTE_SL_START_HREF_S_WWW = 0xC;

    public static final int ATTRIBUTE_SL_START_ACTION_EXECUTE_LOW = 5;

    public static final int ATTRIBUTE_SL_START_ACTION_EXECUTE_HIGH = 6;

    public static final int ATTRIBUTE_SL_START_ACTION_CACHE = 7;

    /**
     * Suffix codes that may follow inline strings in an href, each appending a domain ending with
     * a trailing slash.
     */
    public static final int ATTRIBUTE_VALUE_DOT_COM = 0x85;

    public static final int ATTRIBUTE_VALUE_DOT_EDU = 0x86;

    public static final int ATTRIBUTE_VALUE_DOT_NET = 0x87;

    public static final int ATTRIBUTE_VALUE_DOT_ORG = 0x88;

    public static final int END_OF_STRING = 0;

    /**
     * Ends an attribute list in both attribute loops; the href parsers push it back so the loop
     * sees it.
     */
    public static final int END_OF_SOMETHING = 1;

    public static final int INLINE_STRING_FOLLOWS = 3;

    /**
     * Follows the created attribute and precedes a length byte and that many date bytes.
     */
    public static final int OPAQUE_DATA_FOLLOWS = 0xC3;

    public static final String TAG_INDICATION_STRING = "<indication>";

    public static final int TAG_INDICATION = 0xC6;

    public static final String TAG_SI_STRING = "<si>";

    public static final String HREF_S_STRING = "https://";

    public static final String HREF_S_WWW_STRING = "https://www.";

    public static final String HREF_WWW_STRING = "http://www.";

    public static final String HREF_STRING = "http://";

    public static final String DOT_COM_STRING = ".com/";

    public static final String DOT_EDU_STRING = ".edu/";

    public static final String DOT_NET_STRING = ".net/";

    public static final String DOT_ORG_STRING = ".org/";
}
