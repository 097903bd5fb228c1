package com.eldatia.db;

import java.util.List;

/**
 * A piece of an <code>SqlFragment</code>: it adds its SQL text to
 * the statement and its values to the list that is bound to the
 * statement's parameters.
 */
public interface Binder {

    /**
     * Pieces are called in order, so each value's place in values must match the place of its ? in
     * sql.
     */
    void appendTo(StringBuffer sql, List values);
}
