package com.jaltatra.printer;

public class Utilidad {
    /**
     * Pads text with fill up to length characters, on the left when left is true, else on the
     * right; longer text is returned as it is.
     */
    public static String FillStringWith(String text, char fill, int length, boolean left) {
        StringBuilder padding = new StringBuilder();
        for (int i = text.length(); i < length; i++) {
            padding.append(fill);
        }
        return left ? padding + text : text + padding;
    }
}
