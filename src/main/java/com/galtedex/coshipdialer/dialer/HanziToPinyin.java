package com.galtedex.coshipdialer.dialer;

import android.icu.text.Transliterator;

import java.util.ArrayList;

/**
 * Splits a name into tokens: a run of Latin letters and digits is one LATIN token, each Chinese
 * character (Hanzi) one PINYIN token whose target is its pinyin in capitals without tones (e.g.
 * "ZHANG"), and a run of other characters one UNKNOWN token. Whitespace only separates tokens.
 * The pinyin comes from Android's ICU transliterator "Han-Latin".
 */
public class HanziToPinyin {
    private static HanziToPinyin sInstance;

    private final Transliterator mTransliterator;

    public static class Token {
        public static final int LATIN = 1;
        public static final int PINYIN = 2;
        public static final int UNKNOWN = 3;

        /** LATIN, PINYIN or UNKNOWN. */
        public int type;
        /** The characters of the name this token covers. */
        public String source;
        /** The pinyin of a PINYIN token; the source itself for the other types. */
        public String target;

        public Token() {
        }

        public Token(int type, String source, String target) {
            this.type = type;
            this.source = source;
            this.target = target;
        }
    }

    private HanziToPinyin() {
        mTransliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII; Upper");
    }

    public static synchronized HanziToPinyin getInstance() {
        if (sInstance == null) {
            sInstance = new HanziToPinyin();
        }
        return sInstance;
    }

    /** The tokens of the input in order; empty for a null or empty input. */
    public synchronized ArrayList<Token> get(final String input) {
        ArrayList<Token> tokens = new ArrayList<Token>();
        if (input == null || input.length() == 0) {
            return tokens;
        }
        StringBuilder buffer = new StringBuilder();
        int bufferType = Token.LATIN;
        final int length = input.length();
        for (int i = 0; i < length; i++) {
            final char c = input.charAt(i);
            if (Character.isWhitespace(c)) {
                addToken(buffer, tokens, bufferType);
            } else if (c < 256) {
                if (bufferType != Token.LATIN) {
                    addToken(buffer, tokens, bufferType);
                }
                bufferType = Token.LATIN;
                buffer.append(c);
            } else if (Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN) {
                addToken(buffer, tokens, bufferType);
                final String source = String.valueOf(c);
                final String pinyin = toPinyin(source);
                if (pinyin.length() > 0) {
                    tokens.add(new Token(Token.PINYIN, source, pinyin));
                } else {
                    tokens.add(new Token(Token.UNKNOWN, source, source));
                }
            } else {
                if (bufferType != Token.UNKNOWN) {
                    addToken(buffer, tokens, bufferType);
                }
                bufferType = Token.UNKNOWN;
                buffer.append(c);
            }
        }
        addToken(buffer, tokens, bufferType);
        return tokens;
    }

    /** The capital letters of the transliteration; "" when it gives none. */
    private String toPinyin(String hanzi) {
        String latin = mTransliterator.transliterate(hanzi);
        StringBuilder letters = new StringBuilder(latin.length());
        for (int i = 0; i < latin.length(); i++) {
            char c = latin.charAt(i);
            if (c >= 'A' && c <= 'Z') {
                letters.append(c);
            }
        }
        return letters.toString();
    }

    private void addToken(final StringBuilder buffer, final ArrayList<Token> tokens, final int tokenType) {
        if (buffer.length() == 0) {
            return;
        }
        final String str = buffer.toString();
        tokens.add(new Token(tokenType, str, str));
        buffer.setLength(0);
    }
}
