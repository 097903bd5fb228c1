package com.eldatia.build;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * <p>
 * 
 * The <code>Builder</code> class represents the general case of all
 * dependancy-oriented build steps.</p>
 *
 * <p>
 *
 * A <code>Builder</code> has a single <code>target</code>, which it
 * keeps up-to-date; the target can be either a file or a directory.
 * The <code>Builder</code> is not responsible for cleaning (removing)
 * its <code>target</code>.</p>
 *
 * <p>
 *
 * A <code>Builder</code> may have an arbitrary number of arbitrary
 * arguments; they can be files, directories or strings depending on
 * the <code>Builder</code>.  Directories in the list of arguments
 * will always be searched exhaustively and transversed recursively.
 * The argument list may be empty.  Files and directories passed as
 * arguments are assumed to always exist; <code>Builder</code>s are
 * not responsible for creating their arguments.</p>
 *
 * <p>
 *
 * Finally, <code>Builder</code>s may have an arbitrary number of
 * dependant <code>Builder</code>s.  Dependant <code>Builder</code>s
 * are executed <i>before</i> their parent <code>Builder</code> would
 * be.  The list of dependents may be empty.</p>
 *
 */

public abstract class Builder {
    private File target;
    private FileList args = new FileList();
    private List dependancies = new ArrayList();

    public Builder() {
    }

    public Builder(File target) {
	this.target = target;
    }

    public File getTarget() {
	return target;
    }

    public void setTarget(File target) {
	this.target = target;
    }

    public void addArg(File file) {
	args.add(file);
    }

    public void clearArgs() {
	args.clear();
    }
    
    /**
     * Returns the live list, so files added through it become arguments of this builder.
     */
    public FileList getArgs() {
	return args;
    }
    
    /**
     * Dependencies are built in the order they were added. A Builder added twice is built twice.
     * build() does no cycle check, so the dependency graph must be acyclic.
     */
    public void addDependancy(Builder dep) {
	dependancies.add(dep);
    }

    public void clearDependancies() {
	dependancies.clear();
    }

    /**
     * Returns a new array, so changing it leaves the dependency list alone.
     */
    public Builder[] getDependancies() {
	return (Builder[])dependancies.toArray(new Builder[0]);
    }
    
    /**
     * <p>
     * 
     * Re-build the target, if necessary.</p>
     *
     * <p>
     *
     * The default behavior is to simply rebuild all of the
     * dependants, in order.</p>
     *
     * @see #execute
     * 
     */
    
    public void build() throws BuildException {

	// run all dependent builders first, then this builder's own
	// action

	for (Iterator it = dependancies.iterator(); it.hasNext(); ) {
	    ((Builder)it.next()).build();
	}

	execute();
    }
    
    /**
     * <p>
     * 
     * The heart of the <code>Builder</code>, <code>execute</code> is
     * invoked after all dependant <code>Builder</code>s have been
     * executed.  Its purpose is to rebuild the target if necessary.
     * The <code>execute</code> method of the <code>Javac</code> compiles
     * Java source into classes, while the <code>execute</code> method of
     * the <code>Jar</code> builder creates a JAR file.</p>
     *
     */
    
    abstract void execute() throws BuildException;

    public FileList find(File dir) throws BuildException {
	return find(dir, new FileList());
    }
    
    public FileList find(File dir, FileList files) throws BuildException {
	return find(dir, null, files);
    }

    public FileList find(File dir, FileFilter filter) throws BuildException {
	return find(dir, filter, new FileList());
    }
    
    /**
     * Adds every entry of dir that filter accepts, or every entry when filter is null, and
     * directories count as entries. It then recurses into all subdirectories. listFiles returns
     * null when dir is not a readable directory, which is reported as a BuildException.
     */
    public FileList find(File dir, FileFilter filter, FileList files) throws BuildException {
	File[] entries = dir.listFiles(filter);

	if (entries == null) {
	    throw new BuildException("No such directory: " + dir);
	} else {
	    files.addAll(entries);
	}

	// This second listing ignores filter, so the search still reaches subdirectories that the
	// filter rejects.
	entries = dir.listFiles(
	    new FileFilter() {
		public boolean accept(File sub) {
		    return sub.isDirectory();
		}
	    }
	);

	for (int n = 0; n < entries.length; n++) {
	    find(entries[n], filter, files);
	}

	return files;
    }

    // util
    
    public class MapFilter implements FileFilter {
	private String fromPrefix;
	private String fromSuffix;
	private String toPrefix;
	private String toSuffix;

	public MapFilter(File fromPattern, File toPattern) {
	    String from = fromPattern.getPath();
	    String to = toPattern.getPath();
	
	    fromPrefix = from.substring(0, from.lastIndexOf('*'));
	    fromSuffix = from.substring(from.lastIndexOf('*')+1);
	    toPrefix = to.substring(0, to.lastIndexOf('*'));
	    toSuffix = to.substring(to.lastIndexOf('*')+1);
	}

	public boolean accept(File file) {
	    String path = file.getPath();

	    if (path.startsWith(fromPrefix) && path.endsWith(fromSuffix)) {
		String middle = path.substring(fromPrefix.length(),
					       path.length() - fromSuffix.length());

		File target = new File(toPrefix + middle + toSuffix);
		
		// Equal timestamps count as stale, so such a file is rebuilt.
		return !target.exists() ||
		    target.lastModified() <= file.lastModified();

	    } else {
		return false;
	    }
	}
    }
}
