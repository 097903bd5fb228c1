package com.eldatia.build;

import java.io.File;

/**
 * <p>
 * 
 * The <code>Delete</code> class can remove a heirarchy of files.
 * A <code>Delete</code>'s arguments can be files or directories;
 * the arguments and their contents are removed.
 * <code>Delete</code> processes its arguments sequentially; if they
 * should happen to be directories whose contents overlap, then files
 * may be removed more than once.</p>
 *
 */

public class Delete extends Builder {

    /**
     * Deletes depth-first, so each directory is already emptied before its own delete. Only
     * regular files are counted. A failure is printed and does not stop the remaining deletes.
     */
    private static final int delete(File src) {
	int changed = 0;
	boolean success;

	if (src.isDirectory()) {
	    File[] files = src.listFiles();

	    for (int n = 0; n < files.length; n++) {
		changed += delete(files[n]);
	    }

	    success = src.delete();
	} else {
	    if ((success = src.delete())) {
		changed++;
	    }
	}

	// A path that no longer exists is not reported as an error.
	if (!success && src.exists()) {
	    StringBuffer buf = new StringBuffer("Error deleting file " + src);

	    if (!src.canWrite()) {
		buf.append("; can not write to file");
	    }

	    System.err.println(buf.toString());
	}

	return changed;
    }

    /**
     * A missing argument takes the file branch, deletes nothing and prints nothing.
     */
    void execute() {
	FileList args = getArgs();

	for (int n = 0; n < args.size(); n++) {
	    if (args.get(n).isDirectory()) {
		int changed = delete(args.get(n));

		if (changed > 0) {
		    System.out.println("Deleting " + changed + ((changed == 1) ? " file" : " files")
				       + " from " + args.get(n));
		}
	    } else {
		if (delete(args.get(n)) > 0) {
		    System.out.println("Deleting " + args.get(n));
		}
	    }
	}
    }
}
