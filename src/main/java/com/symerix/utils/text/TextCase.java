package com.symerix.utils.text;

import java.util.Locale;

/**
 * Text case helpers for the names the server sends in capitals.
 */
public class TextCase {

    /** Lower-cases the text and upper-cases the first letter of each word. Null stays null. */
    public static String capitalizeWords(String text) {
        if (text == null) {
            return null;
        }
        char[] chars = text.toLowerCase(Locale.getDefault()).toCharArray();
        boolean wordStart = true;
        for (int i = 0; i < chars.length; i++) {
            if (Character.isLetterOrDigit(chars[i])) {
                if (wordStart) {
                    chars[i] = Character.toUpperCase(chars[i]);
                }
                wordStart = false;
            } else {
                wordStart = true;
            }
        }
        return new String(chars);
    }
}
