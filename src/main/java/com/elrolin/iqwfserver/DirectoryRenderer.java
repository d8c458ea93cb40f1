package com.elrolin.iqwfserver;

import java.awt.Component;
import java.io.File;

import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Draws the "Type" cell, whose value is a File, as the look and feel's folder or file icon.
 */
public class DirectoryRenderer extends DefaultTableCellRenderer {

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		// The text is passed as "", so the cell shows only the icon and never the File's path.
		super.getTableCellRendererComponent(table, "", isSelected, hasFocus, row, column);
		// The value must be a File, or this cast fails.
		File f = (File) value;
		setIcon(UIManager.getIcon(f.isDirectory() ? "FileView.directoryIcon" : "FileView.fileIcon"));
		return this;
	}
}
