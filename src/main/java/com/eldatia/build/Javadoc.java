/*
 * Generates javadoc for every package found under the builder's source roots and writes it to the
 * target directory. execute builds the tool's arguments: the JVM's own class path, an optional
 * doclet, the output directory, the roots joined with ':' as the source path, then each package
 * name. It runs the tool in-process under a temporary security manager that turns any exit request
 * into a JavadocExit error, then puts the previous manager back.
 */
package com.eldatia.build;

import com.sun.tools.javadoc.Main;

import java.io.File;
import java.io.FileFilter;
import java.security.Permission;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * <p>
 * 
 * The <code>Javadoc</code> class can generate javadoc documentation.</p>
 *
 * <p>
 *
 * Source paths are passed as arguments to the <code>Javadoc</code>
 * builder; package names are found by searching them.</p>
 *
 */

public class Javadoc extends Builder {

    private String doclet;

    /**
     * <p>
     *
     * Prepare for the execution of a <code>Javadoc</code>.  As with all
     * <code>Builder</code>s, the target must be specified before the
     * <code>execute</code> method can be invoked.</p>
     *
     * @see com.eldatia.build.Builder
     *
     */

    public Javadoc(File dir) {
	super(dir);
    }

    public Javadoc(File dir, String doclet) {
	super(dir);
	this.doclet = doclet;
    }



    public String getDoclet(String doclet) {
	return this.doclet;
    }

    public void setDoclet(String doclet) {
	this.doclet = doclet;
    }

    void execute() throws BuildException {
	File target = getTarget();
	target.mkdirs();

	List javadocargs = new ArrayList();
	// A set, so a package found under two source roots is passed only once.
	Set packages = new HashSet();
		
	javadocargs.add("-classpath");
	javadocargs.add(System.getProperty("java.class.path"));

	if (doclet != null) {
	    javadocargs.add("-doclet");
	    javadocargs.add(doclet);
	}

	javadocargs.add("-d");
	javadocargs.add(target.getPath());
	
	StringBuffer sourcepath = new StringBuffer();
	FileList args = getArgs();

	for (int i = 0; i < args.size(); i++) {
	    File src = args.get(i);

	    if (sourcepath.length() > 0)
		sourcepath.append(':');
	    sourcepath.append(src);

	    // The filter only decides which directories are recorded; find still descends into every
	    // subdirectory, so a directory counts as a package whenever it directly holds at least one
	    // .java file.
	    FileList dirs = find(
		src,
		new FileFilter() {
		    public boolean accept(File dir) {
			if (!dir.isDirectory() || dir.getName().equals("CVS")) {
			    return false;
			} else {
			    File[] files = dir.listFiles(
				new FileFilter() {
				    public boolean accept(File file) {
					return !file.isDirectory() &&
					    file.getName().endsWith(".java");
				    }
				}
			    );

			    return files != null && files.length > 0;
			}
		    }
		}
	    );

	    for (int j = 0; j < dirs.size(); j++) {
		// For root src/main/java and directory src/main/java/com/eldatia/build, the text after the
		// root and its separator is com/eldatia/build, which becomes com.eldatia.build.
		String name = dirs.get(j).getPath()
		    .substring(src.getPath().length()+1)
		    .replace('/', '.');
		
		packages.add(name);
	    }
	}

	javadocargs.add("-sourcepath");
	javadocargs.add(sourcepath.toString());

	Iterator it = packages.iterator();

	while (it.hasNext()) {
 	    javadocargs.add(it.next());
 	}
    
	SecurityManager manager = System.getSecurityManager();
	// Without this swap, an exit from inside the javadoc tool would stop the whole build JVM
	// instead of returning here.
	System.setSecurityManager(new JavadocSecurityManager(this));

	try {
	    Main.main((String[])javadocargs.toArray(new String[0]));
	} catch (JavadocExit not_an_error) {
	    // Ignore!
	} finally {
	    System.setSecurityManager(manager);
	}
    }

    /**
     * Extends Error rather than Exception so it passes through any handler in the tool that
     * catches Exception and reaches the catch in execute.
     */
    static class JavadocExit extends Error {
	private final Javadoc javadoc;
	
	JavadocExit(Javadoc javadoc) {
	    this.javadoc = javadoc;
	}
    }

    // System.exit(status) checks RuntimePermission("exitVM." + status); this wildcard implies
    // every one of them.
    private static Permission exitVM = new RuntimePermission("exitVM.*");

    static class JavadocSecurityManager extends SecurityManager {
	private final Javadoc javadoc;

	JavadocSecurityManager(Javadoc javadoc) {
	    this.javadoc = javadoc;
	}

	/**
	 * Only exit checks are refused; every other permission returns silently, so the tool can read
	 * sources and write output while this manager is installed.
	 */
	public void checkPermission(Permission perm, Object context) {
	    if (exitVM.implies(perm)) {
		throw new JavadocExit(javadoc);
	    }
	}

	public void checkPermission(Permission perm) {
	    if (exitVM.implies(perm)) {
		throw new JavadocExit(javadoc);
	    }
	}
    }
}
