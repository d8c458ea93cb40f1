package com.elrolin.iqwfserver;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.thoughtworks.xstream.XStream;

/**
 * The upload queue: local paths of files and folders, in the order they will be sent. Column "Type"
 * holds the path's File, drawn by UploadListRenderer; column "Name" holds the path. Queue files
 * (.iqw) hold the paths as XStream XML.
 */
public class UploadListModel extends AbstractTableModel {

	private static final Log LOG = LogFactory.getLog(UploadListModel.class);
	private static final String[] COLUMNS = { "Type", "Name" };
	private Vector items = new Vector();

	/**
	 * The pending directory table and file count of an unfinished upload run, kept by
	 * UploadPanel.upload so a later run goes on from them. null until an upload starts.
	 */
	public Hashtable uploadDirectories = null;
	public int totalFiles = 0;

	/**
	 * row must be from 0 to the queue's size; Vector.add rejects anything else.
	 */
	public void addItem(int row, String path) {
		items.add(row, path);
		fireTableRowsInserted(row, row);
	}

	/**
	 * Returns false when row is not in the queue, as when nothing is selected (-1).
	 */
	public boolean removeItem(int row) {
		if (row < 0 || row >= items.size()) {
			return false;
		}
		items.remove(row);
		fireTableRowsDeleted(row, row);
		return true;
	}

	/**
	 * A path that is not queued gives -1, which the int overload turns into false without any
	 * change.
	 */
	public void removeItem(String path) {
		removeItem(items.indexOf(path));
	}

	public String[] getAllItems() {
		// The result is a new array, so changing it leaves the queue as it is.
		return (String[]) items.toArray(new String[0]);
	}

	/**
	 * Writes the queue to <user.home>/<host of remoteHost>.iqw.
	 */
	public boolean saveQueue(String remoteHost) {
		try {
			File file = new File(System.getProperty("user.home"), new URL(remoteHost).getHost() + ".iqw");
			Writer writer = new FileWriter(file);
			try {
				new XStream().toXML(getAllItems(), writer);
			} finally {
				writer.close();
			}
			LOG.debug("Queue saved to " + file);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Replaces the queue with the paths in file, dropping the pending table of the queue it
	 * replaces.
	 */
	public boolean loadQueue(File file) {
		try {
			Reader reader = new FileReader(file);
			String[] paths;
			try {
				// XML that does not hold a String[] fails this cast. Because items is replaced
				// only after a successful read, a failed load leaves the queue as it was.
				paths = (String[]) new XStream().fromXML(reader);
			} finally {
				reader.close();
			}
			items = new Vector(Arrays.asList(paths));
			uploadDirectories = null;
			totalFiles = 0;
			fireTableDataChanged();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public int getRowCount() {
		return items.size();
	}

	public int getColumnCount() {
		return COLUMNS.length;
	}

	public String getColumnName(int column) {
		return COLUMNS[column];
	}

	public Object getValueAt(int row, int column) {
		String path = (String) items.get(row);
		// A new File is built on every call, for UploadListRenderer's icon.
		return column == 0 ? new File(path) : path;
	}
}
