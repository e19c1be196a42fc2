package com.galtedex.coshipdialer.dialer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The keypad digits under which a contact name is found by the dialer's T9 search
 * (NetContactManage.getContactInfoListByDigit: a name matches when one of its space-separated
 * digit strings starts with the typed digits).
 *
 * A name is cut into units: each word of Latin letters and digits, and each Chinese character by
 * its pinyin. A digit string is made for every unit start, from the digits of that unit and all
 * the units after it. So "Tom Li" gives "86654 54" and a name whose pinyin is "ZHANG SAN" gives
 * "94264726 726": typing the start of the name, or of any later word or character, finds it.
 * These are the matches DialerMain's highlighting can show.
 */
public class NameDigitQuery {

    /** True when the name has no Chinese characters, so its words are used as they are. */
    public static boolean IsPureWord(String name) {
        if (name == null) {
            return true;
        }
        for (int i = 0; i < name.length(); i++) {
            if (Character.UnicodeScript.of(name.charAt(i)) == Character.UnicodeScript.HAN) {
                return false;
            }
        }
        return true;
    }

    /** The digit strings of a name without Chinese characters, e.g. "86654 54" for "Tom Li". */
    public static String GetDigitQueryForWord(String name) {
        List<String> units = new ArrayList<String>();
        addWordUnits(name, units);
        return joinSuffixes(units);
    }

    /**
     * The digit strings of any name: Chinese characters count by their pinyin, Latin words by
     * their letters and digits; other characters are left out.
     */
    public static String getDigitQuery(String name) {
        List<String> units = new ArrayList<String>();
        if (name != null) {
            for (HanziToPinyin.Token token : HanziToPinyin.getInstance().get(name)) {
                if (token.type == HanziToPinyin.Token.PINYIN) {
                    String digits = toDigits(token.target);
                    if (digits.length() > 0) {
                        units.add(digits);
                    }
                } else if (token.type == HanziToPinyin.Token.LATIN) {
                    addWordUnits(token.source, units);
                }
            }
        }
        return joinSuffixes(units);
    }

    /** Adds the digits of each run of letters and digits in the text. */
    private static void addWordUnits(String text, List<String> units) {
        if (text == null) {
            return;
        }
        StringBuilder word = new StringBuilder();
        String lower = text.toLowerCase(Locale.ROOT);
        for (int i = 0; i < lower.length(); i++) {
            char digit = toDigit(lower.charAt(i));
            if (digit != 0) {
                word.append(digit);
            } else if (word.length() > 0) {
                units.add(word.toString());
                word.setLength(0);
            }
        }
        if (word.length() > 0) {
            units.add(word.toString());
        }
    }

    /** One digit string per unit: the digits from that unit to the end, separated by spaces. */
    private static String joinSuffixes(List<String> units) {
        StringBuilder result = new StringBuilder();
        for (int start = 0; start < units.size(); start++) {
            if (result.length() > 0) {
                result.append(' ');
            }
            for (int i = start; i < units.size(); i++) {
                result.append(units.get(i));
            }
        }
        return result.toString();
    }

    private static String toDigits(String text) {
        StringBuilder digits = new StringBuilder();
        String lower = text.toLowerCase(Locale.ROOT);
        for (int i = 0; i < lower.length(); i++) {
            char digit = toDigit(lower.charAt(i));
            if (digit != 0) {
                digits.append(digit);
            }
        }
        return digits.toString();
    }

    /** The keypad digit of a lower-case letter (abc=2 ... wxyz=9), a digit itself, else 0. */
    private static char toDigit(char c) {
        if (c >= '0' && c <= '9') {
            return c;
        }
        if (c >= 'a' && c <= 'c') {
            return '2';
        } else if (c >= 'd' && c <= 'f') {
            return '3';
        } else if (c >= 'g' && c <= 'i') {
            return '4';
        } else if (c >= 'j' && c <= 'l') {
            return '5';
        } else if (c >= 'm' && c <= 'o') {
            return '6';
        } else if (c >= 'p' && c <= 's') {
            return '7';
        } else if (c >= 't' && c <= 'v') {
            return '8';
        } else if (c >= 'w' && c <= 'z') {
            return '9';
        }
        return 0;
    }
}
