package com.brilerel.vrlib;

/**
 * Parses colour codes such as "FF112233" or "#FF112233" as unsigned numbers, so that eight hex
 * digits keep their alpha byte.
 */
public class ColorParser {
    public static int parse(String code, int radix) {
        if (code.startsWith("#")) {
            code = code.substring(1);
        }
        return Integer.parseUnsignedInt(code, radix);
    }
}
