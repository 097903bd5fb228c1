/*
 * An ordered, growable list of File objects that keeps duplicates; add and addAll return the list
 * itself so calls can chain, and toArray copies the entries into a new File array.
 */
package com.eldatia.build;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileList {
    private List files = new ArrayList();

    public FileList add(File file) {
	files.add(file);
	return this;
    }

    /**
     * A null array throws NullPointerException before anything is added.
     */
    public FileList addAll(File[] entries) {
	for (int n = 0; n < entries.length; n++) {
	    files.add(entries[n]);
	}

	return this;
    }

    public File get(int num) {
	return (File) files.get(num);
    }
    
    public void clear() {
	files.clear();
    }

    public int size() {
	return files.size();
    }
    
    public File[] toArray() {
	return (File[])files.toArray(new File[0]);
    }

    public String toString() {
	return files.toString();
    }
}
