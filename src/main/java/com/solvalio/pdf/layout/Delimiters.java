/*
 * Holds the four strings a styled text writer places around regions, plus a platform line
 * separator resolved once when the class loads.
 */
package com.solvalio.pdf.layout;

public class Delimiters {
    private String prefix;
    private String infix;
    private String suffix;
    private String terminator;
    public static String lineSeparator;

    static {
        // Falls back to a newline both when reading the property throws, for example under a
        // security manager, and when it is unset.
        try {
            lineSeparator = System.getProperty("line.separator");
        } catch (Exception ex) {
            lineSeparator = "\n";
        }

        if (lineSeparator == null) {
            lineSeparator = "\n";
        }
    }


    public Delimiters(String prefix, String infix, String suffix, String terminator) {
        this.prefix = prefix;
        this.infix = infix;
        this.suffix = suffix;
        this.terminator = terminator;
    }

    public String getPrefix() {
        return this.prefix;
    }

    public String getInfix() {
        return this.infix;
    }

    public String getSuffix() {
        return this.suffix;
    }

    public String getTerminator() {
        return this.terminator;
    }
}
