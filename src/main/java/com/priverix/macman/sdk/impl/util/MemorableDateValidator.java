package com.priverix.macman.sdk.impl.util;

public class MemorableDateValidator {
    /**
     * The template becomes a regular expression, and the whole date must match it. Other regex
     * characters in the template keep their regex meaning. For example, "??*??" accepts "12*34".
     * Neither argument may be null.
     */
    public static boolean isTemplateValidForMemorableDate(final String template, final String date) {

        // "?" stands for any digit, "*" for a literal asterisk
        String constructedString = template.replace("?", "\\d");
        constructedString = constructedString.replace("*", "\\*");

        return date.matches(constructedString);
    }
}
