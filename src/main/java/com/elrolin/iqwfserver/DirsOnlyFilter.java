/*
 * Accepts only directory entries and, unless showHidden is set, rejects names starting with a dot
 * or marked hidden by the file system.
 */
package com.elrolin.iqwfserver;

import java.io.File;
import java.io.FilenameFilter;

class DirsOnlyFilter implements FilenameFilter {
	boolean showHidden;
	
	public DirsOnlyFilter(boolean showHidden){
		this.showHidden = showHidden;
	}

	public boolean accept (File dir, String name) {
	    File f = new File(dir.getPath() + File.separator + name);
	    if (! f.isDirectory()) return false;
	    if (showHidden == false) return ! (name.startsWith(".") || f.isHidden());
	    else return true;
	    }

}
