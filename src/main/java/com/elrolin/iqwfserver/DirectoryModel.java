package com.elrolin.iqwfserver;

import java.io.File;
import java.util.Arrays;

import javax.swing.table.AbstractTableModel;

/**
 * The files and folders of one folder, sorted by name. Column "Type" holds the entry's File, drawn
 * by DirectoryRenderer; column "Name" holds its name.
 */
public class DirectoryModel extends AbstractTableModel {

	private static final String[] COLUMNS = { "Type", "Name" };
	private File[] entries = new File[0];

	public DirectoryModel(File dir) {
		setDirectory(dir);
	}

	/**
	 * Lists dir anew. A folder that can't be listed shows as empty.
	 */
	public void setDirectory(File dir) {
		// listFiles gives null for a missing or unreadable folder.
		File[] contents = dir.listFiles();
		if (contents == null) {
			contents = new File[0];
		}
		Arrays.sort(contents);
		entries = contents;
		// The change is fired after entries is replaced, so the table redraws from the new array.
		fireTableDataChanged();
	}

	/**
	 * The full path of the row's entry.
	 */
	public String getFileOrDir(int row) {
		return entries[row].toString();
	}

	public int getRowCount() {
		return entries.length;
	}

	public int getColumnCount() {
		return COLUMNS.length;
	}

	public String getColumnName(int column) {
		return COLUMNS[column];
	}

	public Object getValueAt(int row, int column) {
		// Column 0 hands over the File itself, so the renderer can tell a folder from a file.
		return column == 0 ? entries[row] : entries[row].getName();
	}
}
