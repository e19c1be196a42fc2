// Stand-in for the de.timroes Base64 library, which no registry serves: hands on to
// java.util.Base64. Text is converted to and from bytes as UTF-8.
package de.timroes.base64;

import java.nio.charset.StandardCharsets;

public class Base64 {

    private Base64() {
    }

    public static String encode(String text) {
        return encode(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    /**
     * Whitespace such as a trailing line break is skipped. Any other character outside the
     * Base64 alphabet throws IllegalArgumentException.
     */
    public static byte[] decode(String text) {
        return java.util.Base64.getDecoder().decode(text.replaceAll("\\s", ""));
    }

    public static String decodeAsString(String text) {
        return new String(decode(text), StandardCharsets.UTF_8);
    }
}
