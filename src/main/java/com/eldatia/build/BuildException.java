/*
 * Checked exception that build steps throw, optionally carrying a message.
 */
package com.eldatia.build;

public class BuildException extends Exception {
    
    public BuildException() {
        super();
    }

    public BuildException(String msg) {
        super(msg);
    }
}
