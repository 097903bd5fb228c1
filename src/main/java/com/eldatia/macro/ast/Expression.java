package com.eldatia.macro.ast;

/**
 * A macro used inside a line, between [brackets]. Expressions are
 * kept with the statements of a template, so an expression is a
 * statement too.
 */
public abstract class Expression extends Statement {
}
