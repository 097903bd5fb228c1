/*
 * Loads one apm_package_versions row, joined with its apm_package_types row, either by version id
 * or by package key, and turns it into an XML package specification. Each constructor hands load()
 * a list of Binder pieces. SqlFragment joins these pieces into one prepared statement, and each
 * Binding becomes a ? parameter. load() fills the three fields from the first row, and
 * getSpecification() reads only those fields.
 */
package com.eldatia.apm;

import com.eldatia.db.Binder;
import com.eldatia.db.Binding;
import com.eldatia.db.SqlFragment;
import com.eldatia.db.SqlLiteral;
import com.eldatia.util.xml.XMLObject;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A version of a package registered with APM: a row of
 * apm_package_versions.
 */
public class ACSPackageVersion {

    /**
     * Ends with a newline so each caller's where clause starts on its own line; the column order
     * is the order load() reads by index 1 to 3.
     */
    private static final String SELECT =
        "select v.package_key, v.version_name, t.pretty_name\n" +
        "    from apm_package_versions v\n" +
        "    join apm_package_types t on t.package_key = v.package_key\n";

    private String packageKey;
    private String versionName;
    private String prettyName;

    public ACSPackageVersion(BigDecimal versionID) throws ApmException {
        load(new Binder[] {
            new SqlLiteral(SELECT + "    where v.version_id = "),
            new Binding("versionID", versionID),
        }, "No package version " + versionID);
    }

    /**
     * Loads the installed version of the package, or else the one
     * with the highest version_id.
     */
    public ACSPackageVersion(String packageKey) throws ApmException {
        // The installed version (installed_p = 't') sorts first; otherwise the highest version_id
        // wins, so uninstalled ids 3 and 7 give 7, and limit 1 keeps that row.
        load(new Binder[] {
            new SqlLiteral(SELECT + "    where v.package_key = "),
            new Binding("packageKey", packageKey),
            new SqlLiteral("\n    order by case when v.installed_p = 't' then 0 else 1 end,"
                + " v.version_id desc\n    limit 1"),
        }, "No package " + packageKey);
    }

    private void load(Binder[] query, String notFound) throws ApmException {
        try {
            ResultSet rs = new SqlFragment(query).executeQuery();
            try {
                // An empty result raises the caller's message, so no object is built without a
                // row.
                if (!rs.next()) {
                    throw new ApmException(notFound);
                }
                packageKey = rs.getString(1);
                versionName = rs.getString(2);
                prettyName = rs.getString(3);
            } finally {
                rs.close();
            }
        } catch (SQLException e) {
            // Only the message is kept; the SQLException and its SQL state are not passed on.
            throw new ApmException(e.getMessage());
        }
    }

    public String getPackageKey() {
        return packageKey;
    }

    /**
     * Returns the package specification: a <code>package</code>
     * element with its key, its pretty name and its version name.
     */
    public XMLObject getSpecification() throws ApmException {
        XMLObject spec;
        try {
            spec = new XMLObject("package");
        } catch (ParserConfigurationException e) {
            throw new ApmException(e.getMessage());
        }
        Document doc = spec.getDocument();
        Element root = doc.getDocumentElement();
        root.setAttribute("key", packageKey);

        Element name = doc.createElement("package-name");
        name.appendChild(doc.createTextNode(prettyName));
        root.appendChild(name);

        Element version = doc.createElement("version");
        version.setAttribute("name", versionName);
        root.appendChild(version);
        return spec;
    }
}
