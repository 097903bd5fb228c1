package com.eldatia.apm;

/**
 * Raised when a package or a version is not known to APM, or its
 * data can't be read.
 */
public class ApmException extends Exception {

    /**
     * Only a message is kept, and no cause is chained.
     */
    public ApmException(String message) {
        super(message);
    }
}
