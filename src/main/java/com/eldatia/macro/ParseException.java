package com.eldatia.macro;

/**
 * A <code>ParseException</code> is raised when the translator
 * finds syntax errors in the input.
 */
public class ParseException extends Exception {
    public static final String cvsId = "ParseException.java,v 1.2 2000/12/23 09:25:07 devuser2 Exp";

    /**
     * Creates a new ParseException with a description and a line number.
     *
     * @param excuse describes the nature of the error
     * @param lineNumber the line at which the error occurred
     */
    public ParseException(String excuse, int lineNumber) {
        // The message always ends with the line number, for example "Bad proc description. (line
        // 3)".
        super(excuse + " (line " + lineNumber + ")");
    }

    /**
     * Returns the text from start up to the first platform line separator. With a "\n" separator,
     * "a\r\nb" yields "a\r".
     */
    protected static String getLine(char[] lines, int start, int end) {
        String line = new String(lines, start, end - start);
        String cr = System.getProperty("line.separator");
        int offset = line.indexOf(cr);
        if (offset != -1)
            line = line.substring(0, offset);
        return line;
    }

    /**
     * Creates a new ParseException with a description, a line number, and
     * a subset of the lines from the input containing the syntax error.
     *
     * @param excuse describes the nature of the error
     * @param lineNumber the line at which the error occurred
     * @param lines the lines of input containing the syntax error
     * @param bias the offset in the charArray of the error
     * @param length the last character in the lines array to consider
     */
    public ParseException(String excuse, int lineNumber,
                          char[] lines, int bias, int length) {
        // Adds the offending source line to the message, for example "Unmatched { (line 4: 'foo
        // {x')".
        super(excuse + " (line " + lineNumber + ": '"
              + getLine(lines, bias, length) + "')");
    }
}
