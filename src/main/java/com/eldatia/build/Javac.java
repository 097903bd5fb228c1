package com.eldatia.build;

import com.sun.tools.javac.Main;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * 
 * The <code>Javac</code> class can compile a heirarchy of java files.
 * Each of a <code>Javac</code>'s arguments are assumed to represent
 * source directories; changed sources in the arguments are compiled
 * into the <code>Javac</code>'s target directory.</p>
 *
 */

public class Javac extends Builder {

    /**
     * <p>
     *
     * Prepare for the execution of a <code>Javac</code>.  As with all
     * <code>Builder</code>s, the target must be specified before the
     * <code>execute</code> method can be invoked.</p>
     *
     * @see Builder
     *
     */

    public Javac(File dir) {
	super(dir);
    }

    /**
     * Compiles only sources whose class file is missing or not newer. Other sources they need are
     * found through -sourcepath.
     */
    void execute() throws BuildException {
	File target = getTarget();
	target.mkdirs();

	FileList args = getArgs();
	FileList files = new FileList();
    
	for (int i = 0; i < args.size(); i++) {
	    File src = args.get(i);
	    // Maps src/a/B.java to target/a/B.class, so the package layout under each argument must
	    // match the output layout.
	    find(
		src, 
		new MapFilter(new File(src, "*.java"), new File(target, "*.class")), 
		files
	    );
	}

	if (files.size() == 0) {
	    return;
	}

	List javacargs = new ArrayList();
	javacargs.add("-classpath");
	javacargs.add(System.getProperty("java.class.path"));

	StringBuffer sourcepath = new StringBuffer();
        
	// Roots are joined with ':', the Unix path separator.
	for (int i = 0; i < args.size(); i++) {
	    if (sourcepath.length() > 0)
		sourcepath.append(":");
	    sourcepath.append(args.get(i));
	}
        
	javacargs.add("-sourcepath");
	// A StringBuffer and a File go into the list here; the loop below turns each entry into a
	// string with toString.
	javacargs.add(sourcepath);
    
	javacargs.add("-d");
	javacargs.add(target);
    
	for (int i = 0; i < files.size(); i++) {
	    javacargs.add(files.get(i));
	}
    
	String[] sargs = new String[javacargs.size()];
	for (int i = 0; i < sargs.length; i++) {
	    sargs[i] = javacargs.get(i).toString();
	}
    
	int count = files.size();
	if (count == 1) {
	    System.out.println("Compiling " + count + " file to " + target);
	} else {
	    System.out.println("Compiling " + count + " files to " + target);
	}
    
	// A nonzero compiler status fails the build.
	if (new Main().compile(sargs) != 0) {
	    throw new BuildException("BUILD FAILED");
	}
    }
}
