package com.eldatia.acs;

/**
 * The settings of the ACS, read from Java system properties:
 * acs.dir, acs.db.url, acs.db.user and acs.db.password.
 */
public class Parameters {

    /**
     * Returns the ACS directory, or the working directory when
     * acs.dir is not set.
     */
    public static String getACSDir() {
        return System.getProperty("acs.dir", System.getProperty("user.dir"));
    }

    /** Returns the JDBC URL of the ACS database. */
    public static String getDbURL() {
        // Returns null when acs.db.url is not set.
        return System.getProperty("acs.db.url");
    }

    /**
     * The user and password are read only when SqlFragment first opens its connection, so later
     * changes to these properties have no effect.
     */
    public static String getDbUser() {
        return System.getProperty("acs.db.user");
    }

    public static String getDbPassword() {
        return System.getProperty("acs.db.password");
    }
}
