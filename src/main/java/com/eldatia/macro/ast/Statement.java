package com.eldatia.macro.ast;

import java.io.PrintStream;

/**
 * A parsed macro, or the literal text between macros, that writes
 * its translation to an output stream.
 */
public abstract class Statement extends Ast {

    /**
     * Writes the code that this statement translates to.
     *
     * @param out the stream to which the code is written
     * @exception AstException if the code cannot be generated
     */
    public abstract void codeGen(PrintStream out) throws AstException;
}
