package com.eldatia.macro.ast;

/**
 * A node of the abstract syntax tree that the macro translator
 * builds from a template file.
 */
public abstract class Ast {

    /** 0 for a [bracketed] expression, 1 for a statement at the start of a line */
    protected int stmtType;

    /**
     * Until this is called, stmtType is 0, which is the value for a bracketed expression.
     */
    public void setStmtType(int stmtType) {
        this.stmtType = stmtType;
    }
}
