package com.eldatia.db;

import java.util.List;

/**
 * A value bound to the statement as a parameter: it adds a
 * <code>?</code> to the SQL text.
 */
public class Binding implements Binder {

    private Object value;

    /**
     * @param name the name of the bind variable, which only tells the
     * reader what the value is; the value is bound by position
     * @param value the value to bind
     */
    public Binding(String name, Object value) {
        // The name is not stored. Values bind by position, so only the order of the Bindings
        // counts.
        this.value = value;
    }

    public void appendTo(StringBuffer sql, List values) {
        // Each Binding adds exactly one ?, and it pairs with the value added on the next line.
        sql.append('?');
        values.add(value);
    }
}
