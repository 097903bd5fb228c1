package com.eldatia.acs;

/**
 * Writes notes to standard output and errors to standard error.
 */
public class Log {

    public static void note(String message) {
        System.out.println(message);
    }

    /**
     * Errors go to standard error, so they stay apart from notes when output is redirected.
     */
    public static void error(String message) {
        System.err.println(message);
    }
}
