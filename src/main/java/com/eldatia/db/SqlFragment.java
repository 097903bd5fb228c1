package com.eldatia.db;

import com.eldatia.acs.Parameters;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * An SQL statement built from <code>Binder</code> pieces, in order.
 * All statements run on one connection, which is opened on first use
 * from the settings in <code>Parameters</code>, with autocommit on.
 */
public class SqlFragment {

    /**
     * One connection is shared by every fragment and thread. It is opened once and never closed or
     * reopened here.
     */
    private static Connection connection;

    private Binder[] pieces;

    public SqlFragment(Binder[] pieces) {
        this.pieces = pieces;
    }

    /**
     * Runs the query. The caller closes the returned ResultSet, which
     * closes its statement too.
     */
    public ResultSet executeQuery() throws SQLException {
        PreparedStatement stmt = prepare();
        // The statement closes when the caller closes the ResultSet, so no statement is left open.
        stmt.closeOnCompletion();
        return stmt.executeQuery();
    }

    /**
     * Runs an update and returns the number of rows it changed.
     */
    public int execute() throws SQLException {
        PreparedStatement stmt = prepare();
        try {
            return stmt.executeUpdate();
        } finally {
            // The statement is closed even when executeUpdate throws.
            stmt.close();
        }
    }

    /**
     * Text and values are built in a single pass over the pieces, so the n-th ? gets the n-th
     * value.
     */
    private PreparedStatement prepare() throws SQLException {
        StringBuffer sql = new StringBuffer();
        List values = new ArrayList();
        for (int i = 0; i < pieces.length; i++) {
            pieces[i].appendTo(sql, values);
        }
        PreparedStatement stmt = getConnection().prepareStatement(sql.toString());
        // JDBC parameters count from 1, so value 0 goes to parameter 1.
        for (int i = 0; i < values.size(); i++) {
            stmt.setObject(i + 1, values.get(i));
        }
        return stmt;
    }

    /**
     * Synchronized so that two first callers cannot open two connections.
     */
    private static synchronized Connection getConnection() throws SQLException {
        if (connection == null) {
            connection = DriverManager.getConnection(Parameters.getDbURL(),
                Parameters.getDbUser(), Parameters.getDbPassword());
        }
        return connection;
    }
}
