package com.eldatia.db;

import java.util.List;

/**
 * SQL text that goes into the statement as it is.
 */
public class SqlLiteral implements Binder {

    private String text;

    public SqlLiteral(String text) {
        this.text = text;
    }

    public void appendTo(StringBuffer sql, List values) {
        // The text is added unescaped, so values from input belong in a Binding.
        sql.append(text);
    }
}
