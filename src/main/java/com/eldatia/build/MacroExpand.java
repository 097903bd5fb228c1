/*
 * Translates macro sources with a MacroTranslator built from a grammar file: each .acsj file
 * becomes a .java file under the target, and each .ajp file becomes a .generated.jsp file next to
 * it. execute first collects, for each source root, only the files whose output is missing or not
 * newer. If it finds none, it returns before loading the grammar; otherwise it translates each
 * file, prints any per-file failure on standard error and moves on. The static main does a similar
 * walk on its own, driven by -grammar, -sourcedir and -destdir options, and adds its count to
 * nFiles.
 */
package com.eldatia.build;

import com.eldatia.macro.MacroTranslator;
import com.eldatia.macro.ParseException;
import com.eldatia.macro.ast.AstException;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 *
 * Translates <code>.acsj</code> files into Java sources and
 * <code>.ajp</code> files into generated JSPs using a macro grammar.</p>
 *
 */

public class MacroExpand extends Builder {

    private File grammar;
    
    /**
     * <p>
     *
     * Prepare for the execution of a <code>MacroExpand</code>.  As with all
     * <code>Builder</code>s, the target must be specified before the
     * <code>execute</code> method can be invoked.</p>
     *
     * @see Builder
     *
     */

    public MacroExpand(File dir, File grammar) {
	super(dir);

	this.grammar = grammar;
    }

    void execute() throws BuildException {
	File target = getTarget();
	FileList args = getArgs();
	// Entry i holds the stale files under root i, so the second pass can strip that same root's
	// path from each of them.
	FileList[] allFiles = new FileList[args.size()];
	int count = 0;

	for (int i = 0; i < args.size(); i++) {
	    File src = args.get(i);

	    FileList files = find(
		src,
		new MapFilter(new File(src, "*.acsj"), new File(target, "*.java"))
	    );

	    // Appends .ajp matches to the same list; their outputs are checked beside the source
	    // rather than under the target.
	    find(
		src,
		new MapFilter(new File(src, "*.ajp"), new File(src, "*.generated.jsp")),
		files
	    );

	    allFiles[i] = files;

	    count += files.size();
	}

	if (count == 0) {
	    // Nothing to do!

	    return;
	}

	MacroTranslator translator = null;

	try {
	    translator = new MacroTranslator(grammar.getPath());
	} catch (Exception e) {
	    throw new BuildException("Error initializing the macro translator: " + e.getMessage());
	}

	if (count == 1) {
	    System.out.println("Translating " + count + " file to " + target);
	} else {
	    System.out.println("Translating " + count + " files to " + target);
	}

	for (int i = 0; i < allFiles.length; i++) {
	    File src = args.get(i);
	    final int offset = src.getPath().length();

	    for (int j = 0; j < allFiles[i].size(); j++) {
		File source = allFiles[i].get(j);
		String path = source.getPath();
		File output;

		if (path.endsWith(".acsj")) {
		    // With root web and path web/pkg/Foo.acsj, offset 3 gives name /pkg/Foo, so the output
		    // is target/pkg/Foo.java; 5 is the length of .acsj, and the 4 below is the length of
		    // .ajp.
		    String name = path.substring(offset, path.length()-5);
		    output = new File(target, name + ".java");
		} else {
		    String name = path.substring(offset, path.length()-4);
		    output = new File(src, name + ".generated.jsp");
		}

		// Creates any missing package directories before the output stream opens.
		output.getParentFile().mkdirs();

		// Errors are printed per file and the loop goes on, so a bad source does not make execute
		// fail.
		try (PrintStream out = new PrintStream(new FileOutputStream(output))) {
 		    translator.translate(source.getAbsolutePath(), out);
		} catch (IOException e) {
		    System.err.println(source + ": " + e.getMessage());
		} catch (ParseException e) {
		    System.err.println(source + ": " + e.getMessage());
		} catch (AstException e) {
		    System.err.println(source + ": " + e.getMessage());
		}
	    }
	}
    }

    /**
     * A running total across main calls in this JVM, read through getNumFiles.
     */
    private static int nFiles = 0;

    public static final void main(String[] args) throws Exception {
	Map props = new HashMap();
	List free = new ArrayList();

	// Each dash token is a key that takes the next token as its value unless that token also
	// starts with a dash; for -grammar g -x, -x maps to null. All other tokens go to free.
	for (int x = 0; x < args.length; x++) {
	    if (args[x].startsWith("-")) {
		String k = args[x];
		String v = null;

		if (x + 1 < args.length) {
		    if (!args[x + 1].startsWith("-")) {
			v = args[++x];
		    }
		}

		props.put(k, v);
	    } else {
		free.add(args[x]);
	    }
	}

	String[] required = { "-grammar", "-sourcedir", "-destdir" };

	StringBuffer missing = new StringBuffer();

	// All absent options are reported together before main returns.
	for (int x = 0; x < required.length; x++) {
	    if (!props.containsKey(required[x])) {
		missing.append(required[x]).append(" is required\n");
	    }
	}


	if (missing.length() > 0) {
	    System.err.print(missing);
	    return;
	}

	String grammar = (String)props.get("-grammar");
	String srcdir = (String)props.get("-sourcedir");
	String dstdir = (String)props.get("-destdir");
	
	MacroTranslator mt = new MacroTranslator(grammar);

	nFiles += translateTree(mt, new File(srcdir), new File(dstdir));
    }
    
    private static final int translateTree(MacroTranslator mt, File src, File dst) {
	File[] files = src.listFiles(new FileFilter() {
	    public boolean accept(File file) {
		return file.isDirectory() ||
		    file.getName().endsWith(".acsj") ||
		    file.getName().endsWith(".ajp");
	    }
	});

	if (files == null) {
	    System.err.println("No such directory: " + src);
	    return 0;
	}
	    
	int count = 0;

	for (int x = 0; x < files.length; x++) {
	    if (files[x].isDirectory()) {
		count += translateTree(mt, files[x], new File(dst, files[x].getName()));
	    } else {
		String name = files[x].getName();
		File target;

		String root = name.substring(0, name.lastIndexOf('.'));
		String extension = name.substring(name.lastIndexOf('.'));

		if (extension.equals(".acsj")) {
		    target = new File(dst, root + ".java");
		} else if (extension.equals(".ajp")) {
		    // Unlike execute, standalone mode writes .generated.jsp files into the destination
		    // tree, not beside the source.
		    target = new File(dst, root + ".generated.jsp");
		} else {
		    target = new File(dst, name + ".expanded");
		}

		// A source with the same timestamp as its output is translated again, which matches
		// MapFilter's rule.
		if (target.exists() && files[x].lastModified() < target.lastModified()) {
		    // Skip targets that are newer than their source
		    continue;
		}

		target.getParentFile().mkdirs();
		
		try (PrintStream out = new PrintStream(new FileOutputStream(target))) {
		    mt.translate(files[x].getAbsolutePath(), out);
		    // Counted only after translate returns normally, so failed files are left out of the
		    // total.
		    ++count;
		} catch (IOException e) {
		    System.err.println(files[x] + ": " + e.getMessage());
		} catch (ParseException e) {
		    System.err.println(files[x] + ": " + e.getMessage());
		} catch (AstException e) {
		    System.err.println(files[x] + ": " + e.getMessage());
		}
	    }
	}
	
	return count;
    }

    public static final int getNumFiles() {
	return nFiles;
    }
}
