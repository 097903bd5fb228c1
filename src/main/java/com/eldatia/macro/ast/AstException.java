package com.eldatia.macro.ast;

/**
 * An <code>AstException</code> is raised when a node of the
 * abstract syntax tree cannot generate its code.
 */
public class AstException extends Exception {

    /**
     * The message is all that codeGen's caller receives.
     */
    public AstException(String message) {
        super(message);
    }
}
