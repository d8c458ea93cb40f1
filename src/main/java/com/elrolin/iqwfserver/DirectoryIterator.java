package com.elrolin.iqwfserver;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Hands out the regular files under a folder one at a time, in name order, descending into
 * subfolders first when recursive is true. Folders themselves are never returned.
 */
public class DirectoryIterator {

	private LinkedList pending = new LinkedList();
	private boolean recursive;

	public DirectoryIterator(File dir, boolean recursive) throws IOException {
		this.recursive = recursive;
		pending.addAll(list(dir));
	}

	/**
	 * listFiles gives null when dir can't be listed, and that is turned into an IOException. File
	 * sorting is by path name.
	 */
	private List list(File dir) throws IOException {
		File[] entries = dir.listFiles();
		if (entries == null) {
			throw new IOException("Cannot list directory: " + dir);
		}
		Arrays.sort(entries);
		return Arrays.asList(entries);
	}

	/**
	 * Returns the next regular file, or null when there are no more. A subfolder that can't be
	 * listed is passed over.
	 */
	public File getNextFile() {
		// A subfolder's entries are put at the front of the queue, so they come before the later
		// entries of its parent. The walk is depth-first in name order.
		while (!pending.isEmpty()) {
			File f = (File) pending.removeFirst();
			// Entries that are neither files nor folders are dropped, as are all folders when
			// recursive is false.
			if (f.isFile()) {
				return f;
			}
			if (recursive && f.isDirectory()) {
				try {
					pending.addAll(0, list(f));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}
}
