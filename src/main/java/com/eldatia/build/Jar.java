package com.eldatia.build;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

import sun.tools.jar.Main;

/**
 * <p>
 * 
 * The <code>Jar</code> class can archive a heirarchy of files.
 * Each of a <code>Jar</code>'s arguments are assumed to represent
 * directories; changed files in the arguments are added to the
 * <code>Jar</code>'s target archive.</p>
 *
 */

public class Jar extends Builder {

    private String options;
    
    /**
     * <p>
     *
     * Prepare for the execution of a <code>Jar</code>.  As with all
     * <code>Builder</code>s, the target must be specified before the
     * <code>execute</code> method can be invoked.</p>
     *
     * @see Builder
     *
     */

    public Jar(File dir) {
	this(dir, null);
    }
    
    /**
     * A null options value becomes "". Options sit between the mode letter and 'f', so "0" gives
     * "c0f" or "u0f".
     */
    public Jar(File dir, String options) {
	super(dir);

	if (options == null) {
	    this.options = "";
	} else {
	    this.options = options;
	}
    }
    
    void execute() throws BuildException {
	final File target = getTarget();
	// The timestamp is read once, before the loop. For a missing target it is 0, so every file
	// counts as changed. Files stamped exactly at this time are added again.
	final long tstamp = target.lastModified();
	    
	FileList args = getArgs();

	for (int n = 0; n < args.size(); n++) {
	    // Create a new command line for the Jar utility.
	    
	    List jarargs = new ArrayList();
	    
	    // Checked for each argument, so once the first argument creates the archive, later
	    // arguments update it.
	    if (target.exists()) {
		jarargs.add("u" + options + "f");
	    } else {
		jarargs.add("c" + options + "f");
	    }
		
	    jarargs.add(target.getPath());
		
	    // The arguments of a Jar builder must always be
	    // directories; transverse them in search of changed files
	    // and add them to the archive.

	    File from = args.get(n);
	    // Entry names are made relative to the argument. With from "build/classes",
	    // "build/classes/a/B.class" becomes "a/B.class" under -C build/classes. Found paths must
	    // start with from's path plus one separator.
	    final int offset = from.getPath().length();
	    
	    FileList changed = find(
		from,
		new FileFilter() {
		    public boolean accept(File file) {
			return !file.isDirectory() &&
			    file.lastModified() >= tstamp;
		    }
		}
	    );
		
	    // If any items in this jar need to be updated, then call
	    // the jar utility to do so.
		
	    if (changed.size() != 0) {
		for (int i = 0; i < changed.size(); i++) {
		    jarargs.add("-C");
		    jarargs.add(from.getPath());
		    jarargs.add(changed.get(i).getPath().substring(offset+1));
		}
		
		Main jar = new Main(System.out, System.err, "apm");
		System.out.println("Building jar: " + target);
		if (!jar.run((String[])jarargs.toArray(new String[0]))) {
		    throw new BuildException("BUILD FAILED");
		}
	    }
	}
    }
}
