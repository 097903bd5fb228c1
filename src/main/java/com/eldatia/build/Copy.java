package com.eldatia.build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <p>
 * 
 * The <code>Copy</code> class can transfer a heirarchy of files
 * from one directory to another.  Each of a <code>Copy</code>'s
 * arguments are assumed to represent directories; the contents of the
 * arguments are copied to the <code>Copy</code>'s target.</p>
 *
 */

public class Copy extends Builder {
    
    /**
     * <p>
     *
     * Prepare for the execution of a <code>Copy</code>.  As with all
     * <code>Builder</code>s, the target must be specified before the
     * <code>execute</code> method can be invoked.</p>
     *
     * @see Builder
     *
     */

    public Copy(File dir) {
	super(dir);
    }

    private static final int BUF_SIZE = 65536;

    /**
     * Copies in 64 KiB chunks and overwrites dst. Both streams are closed even when a read or
     * write throws.
     */
    private static final void copyFile(File src, File dst) throws IOException {
	InputStream in = new FileInputStream(src);
	try {
	    OutputStream out = new FileOutputStream(dst);
	    try {
		int read;
		byte[] buf = new byte[BUF_SIZE];

		while ((read = in.read(buf)) >= 0) {
		    out.write(buf, 0, read);
		}
	    } finally {
		out.close();
	    }
	} finally {
	    in.close();
	}
    }

    /**
     * Mirrors src into dst recursively, copying only files that are missing in dst or older there.
     * Nothing is deleted from dst. The returned count covers files only, not directories.
     */
    private static final int copyDir(File src, File dst) throws IOException {
	int changed = 0;

	if (!dst.exists())
	    dst.mkdirs();

	File[] files = src.listFiles();

	for (int n = 0; n < files.length; n++) {
	    File rdst = new File(dst, files[n].getName());
	    
	    if (files[n].isDirectory()) {
		changed += copyDir(files[n], rdst);
	    } else if (!rdst.exists() || files[n].lastModified() > rdst.lastModified()) {
		copyFile(files[n], rdst);
		changed++;
	    }
	}

	return changed;
    }

    /**
     * Every argument copies into the same target, so a later argument replaces an earlier one's
     * file only when its copy is newer.
     */
    void execute() throws BuildException {
	FileList args = getArgs();

	for (int n = 0; n < args.size(); n++) {
	    try {
		int changed = copyDir(args.get(n), getTarget());

		if (changed > 0) {
		    System.out.println("Copying " + changed + ((changed == 1) ? " file" : " files")
				       + " from " + args.get(n) + " to " + getTarget());
		}
	    } catch (IOException e) {
		throw new BuildException(e.getMessage());
	    }
	}
    }
}
