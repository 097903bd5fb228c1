package com.eldatia.macro.ast;

import java.io.PrintStream;

/**
 * Literal text of a template, which is copied to the output
 * unchanged.
 */
public class Code extends Statement {

    private String text;

    public Code(String text) {
        this.text = text;
    }

    /**
     * print, not println, so line breaks come only from the text itself.
     */
    public void codeGen(PrintStream out) {
        out.print(text);
    }
}
