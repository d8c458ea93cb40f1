package com.elrolin.iqwfserver;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Shows the local file system as a lazily loaded directory tree beside a table of the selected
 * directory, with an upload queue below. The tree holds one level of children per node until that
 * node is first expanded.
 */
public class FileTree implements TreeWillExpandListener, TreeSelectionListener {

	private MutableTreeNode root;
	private JTree tree;

	private JTable uploadListTable;// upload list
	private JLabel currentSelection;
	private JPopupMenu popup;
	private UploadListModel uploadListModel;
	private DirectoryModel directoryModel;
	private JTable directoryTable;
	private File currentFile;
	private File[] currentFiles;
	private boolean newFile = true;

	/**
	 * Dummy child that gives a directory with subdirectories an expand handle before its children
	 * are read. treeWillExpand swaps it for the real entries, so no real directory name may equal
	 * this text.
	 */
	private static String PLACEHOLDER = "@@_jb_special_placeholder_@@";

	/**
	 * getFiles must run first because it creates the tree that the tree scroller below wraps.
	 */
	public FileTree(Container c, final String remoteHost, final String uploadFolder) {

		// initialize the tree

		getFiles();

		uploadListModel = new UploadListModel();
		uploadListTable = new JTable(uploadListModel);
		uploadListTable.setShowHorizontalLines(false);
		uploadListTable.setShowVerticalLines(false);
		uploadListTable.setIntercellSpacing(new Dimension(0, 2));
		uploadListTable.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
		// getColumn throws IllegalArgumentException unless the model has a column named "Type".
		uploadListTable.getColumn("Type").setCellRenderer(new UploadListRenderer());
		uploadListTable.getColumn("Type").setMaxWidth(32);
		uploadListTable.getColumn("Type").setMinWidth(32);
		uploadListTable.setBackground(Color.white);

		directoryModel = new DirectoryModel(new File(System.getProperty("user.home")));
		directoryTable = new JTable(directoryModel);
		directoryTable.setShowHorizontalLines(false);
		directoryTable.setShowVerticalLines(false);
		directoryTable.setIntercellSpacing(new Dimension(0, 2));
		directoryTable.setSelectionMode(javax.swing.ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		directoryTable.getColumn("Type").setCellRenderer(new DirectoryRenderer());
		directoryTable.getColumn("Type").setMaxWidth(32);
		directoryTable.getColumn("Type").setMinWidth(32);

		// layout the panel and its components

		JScrollPane treeScroller = new JScrollPane(tree);
		// The tree has no size before it is shown, so the scroll to the opened folder is made
		// again once it is.
		tree.addHierarchyListener(new HierarchyListener() {
			public void hierarchyChanged(HierarchyEvent e) {
				if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && tree.isShowing()) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							tree.scrollPathToVisible(tree.getSelectionPath());
						}
					});
				}
			}
		});
		treeScroller.setMinimumSize(new Dimension(0, 0));
		treeScroller.setBackground(Color.white);
		treeScroller.setPreferredSize(new Dimension(290, 0));

		JScrollPane directoryTableScroller = new JScrollPane(directoryTable);
		directoryTableScroller.setMinimumSize(new Dimension(0, 0));
		directoryTableScroller.setBackground(Color.white);
		directoryTableScroller.setPreferredSize(new Dimension(0, 0));

		JSplitPane splitPaneHoriz = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treeScroller, directoryTableScroller);
		splitPaneHoriz.setContinuousLayout(true);
		splitPaneHoriz.setPreferredSize(new Dimension(400, 500));
		splitPaneHoriz.setBackground(Color.white);

		// layout for the upload list scroller & add remove buttons
		JScrollPane uploadListTableScroller = new JScrollPane(uploadListTable);
		uploadListTableScroller.setMinimumSize(new Dimension(0, 0));
		uploadListTableScroller.setBackground(Color.white);

		// add and remove buttons for upload list
		JButton addButton = new JButton("Add >>");
		addButton.setToolTipText("Add selection to queue");
		// The button does not take focus, so the focus checks in the listener still see whether
		// the table or the tree was last clicked.
		addButton.setRequestFocusEnabled(false);

		ActionListener lst = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Inserts just after the selected queue row. With no selection getSelectedRow
				// gives -1, so items go to the top.
				int nRow = uploadListTable.getSelectedRow() + 1;
				int[] dirTableSelectedRowsIndices = directoryTable.getSelectedRows();
				int[] treeSelectedRowsIndices = tree.getSelectionRows();

				// if nothing selected just return
				if ((dirTableSelectedRowsIndices.length == 0) && ((treeSelectedRowsIndices == null) || (treeSelectedRowsIndices.length == 0)))
					return;

				// Focus picks the source when both the table and the tree have a selection. If
				// neither owns focus, nothing is added.
				if (dirTableSelectedRowsIndices.length != 0 && directoryTable.isFocusOwner()) {
					// add all the selected items from the directory table to the upload list
					for (int i = 0; i < dirTableSelectedRowsIndices.length; i++)
						uploadListModel.addItem(nRow, directoryModel.getFileOrDir(dirTableSelectedRowsIndices[i]));
				} else if (treeSelectedRowsIndices != null && treeSelectedRowsIndices.length != 0 && tree.isFocusOwner()) {
					uploadListModel.addItem(nRow, getCurrentFile().toString());
				}
			}
		};

		addButton.addActionListener(lst);

		final JButton removeButton = new JButton("<< Remove");
		removeButton.setToolTipText("Remove selection from queue");
		removeButton.setRequestFocusEnabled(false);

		lst = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int nRow = uploadListTable.getSelectedRow();
				if (uploadListModel.removeItem(nRow)) {
					// delete the row from the table
					uploadListTable.tableChanged(new TableModelEvent(uploadListModel, nRow, nRow, TableModelEvent.ALL_COLUMNS, TableModelEvent.DELETE));
					// if we didn't do this then if the end row was selected then last row would be
					// reselected after deleting
					uploadListTable.clearSelection();
				}
			}
		};

		removeButton.addActionListener(lst);

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new GridLayout(1, 2));
		buttonPanel.add(addButton);
		buttonPanel.add(removeButton);

		// the upload panel shown beside the upload list
		JPanel progressPane = new UploadPanel(uploadListTable, uploadListModel, remoteHost, uploadFolder);

		JPanel bottomPane = new JPanel();
		bottomPane.setLayout(new BorderLayout());
		bottomPane.add(uploadListTableScroller, BorderLayout.CENTER);
		bottomPane.add(progressPane, BorderLayout.EAST);
		bottomPane.add(buttonPanel, BorderLayout.SOUTH);
		bottomPane.setPreferredSize(new Dimension(0, 0));
		bottomPane.setBackground(Color.white);

		JSplitPane splitPaneVert = new JSplitPane(JSplitPane.VERTICAL_SPLIT, splitPaneHoriz, bottomPane);
		splitPaneVert.setContinuousLayout(true);
		splitPaneVert.setBackground(Color.white);

		c.add(splitPaneVert, BorderLayout.CENTER);

	}

	private void getFiles() {
		// Hidden root node. Its name must match the first element that pathFromFile builds.
		root = new DefaultMutableTreeNode("fmTopLevel");
		File[] roots = File.listRoots();
		for (int i = 0; i < roots.length; i++) {
			File f = roots[i];
			String name = f.toString();

			// The Unix root "/" is shown as "root". fileFromPath and pathFromFile map this name
			// back and forth.
			if (name.equals("/")) {
				name = "root";
			}

			MutableTreeNode node = new DefaultMutableTreeNode(name);// new top level mount
			root.insert(node, root.getChildCount());

			// The A:\ root gets a node, but its contents are never listed.
			if (!name.equals("A:\\")) {
				addDirToModel(f, node);
			}

		}
		TreeModel model = new DefaultTreeModel(root);
		tree = new JTree(model);
		tree.getSelectionModel().setSelectionMode(javax.swing.tree.TreeSelectionModel.SINGLE_TREE_SELECTION);

		tree.setRootVisible(false);
		tree.setEditable(false);
		tree.setExpandsSelectedPaths(true);
		tree.setScrollsOnExpand(true);
		tree.setShowsRootHandles(true);

		tree.addTreeSelectionListener(this);
		tree.addTreeWillExpandListener(this);
		tree.setDragEnabled(false);

		// Runs before directoryModel exists, which is why valueChanged checks it for null.
		setTree(new File(System.getProperty("user.home")), newFile);

	}

	// set the tree's open paths based on the passed in file/directory
	public void setTree(File f, boolean newFile)
	{
		this.newFile = newFile;
		currentFile = f;

		// get the path to the node to be opened
		TreePath p = pathFromFile(f);
		// expand each path component in turn, starting from the top looking down
		TreePath thePath = new TreePath(root);

		// Each component is looked up by its exact name among the children of the node found for
		// the component before it. Each expandPath fires treeWillExpand, which loads that level's
		// children. Element 0, the hidden top node, is skipped. A name that is not in the tree, such
		// as a hidden folder, leaves thePath one short and ends the search at the folder above it.
		for (int i = 1; i < p.getPathCount() && thePath.getPathCount() == i; i++) {
			TreeNode node = (TreeNode) thePath.getLastPathComponent();
			for (int j = 0; j < node.getChildCount(); j++) {
				if (node.getChildAt(j).toString().equals(p.getPathComponent(i).toString())) {
					thePath = thePath.pathByAddingChild(node.getChildAt(j));
				}
			}
			tree.expandPath(thePath);
		}

		// When newFile is false the path is expanded and scrolled to, but the selection is left as
		// it is. The tree's own path, found above, is selected, not the new nodes of p.
		if (newFile) {
			tree.setSelectionPath(thePath);
		}

		tree.scrollPathToVisible(thePath);
	}

	// build a File from a tree path, mapping the top "root" node back to the Unix root
	public static File fileFromPath(TreePath p)
	{

		StringBuffer filePath = new StringBuffer();
		for (int i = 1; i < p.getPathCount(); i++) {
			// Example: [fmTopLevel, root, home, x] builds "///home/x/". On Unix java.io.File
			// collapses the repeated and trailing separators, giving "/home/x". Only the first
			// component stands for the Unix root; a folder named "root" below it keeps its name.
			String component = i == 1 && p.getPathComponent(i).toString().equals("root") ? "//" : p.getPathComponent(i).toString();
			filePath.append(component + File.separator);
		}

		return new File(filePath.toString());
	}

	public static TreePath pathFromFile(File f)
	{
		String str = f.toString();
		ArrayList<Object> nodeList = new ArrayList<Object>();
		// for root directory just return a 2 element path pre computed
		// to avoid searching strings
		if (str.equals("/")) {
			return new TreePath(new Object[] { new DefaultMutableTreeNode("fmTopLevel"), new DefaultMutableTreeNode("root") });
		} else {
			nodeList.add(new DefaultMutableTreeNode("fmTopLevel"));
			// split the path into directory names, one tree node per name
			String t;

			// split takes a regex, so a Windows backslash must be escaped.
			String fileSeparator = File.separator.equals("\\") ? "\\\\" : File.separator;

			// Example: "C:\Users\bob" splits to "C:", "Users", "bob". "/home/x" splits to "",
			// "home", "x", with an empty first element.
			String[] temp = f.toString().split(fileSeparator);// separate the path into its component
																// parts
			for (int i = 0; i < temp.length; i++) {
				t = temp[i];
				// put a file separator back after a Windows directory path spec
				if (t.endsWith(":") && System.getProperty("os.name").indexOf("Windows") > -1) {
					t += "\\";
				}
				nodeList.add(new DefaultMutableTreeNode(t));
			}

			// replace the Unix root with a "root" name
			if (File.separator.equals("/")) {
				// Replaces the empty first element left by the leading "/" with the display name
				// of the Unix root.
				nodeList.set(1, new DefaultMutableTreeNode("root"));
			}

			// add all the elements in the node list to the path finally constructed
			Object[] nodes = nodeList.toArray();

			return new TreePath(nodes);
		}
	}

	// set the currently selected path using a TreePath reference
	public void setTree(TreePath p, boolean newFile)
	{
		setTree(fileFromPath(p), newFile);
	}

	public void refreshTree() {
		TreePath[] allPaths = tree.getSelectionPaths();
		// Each path is reapplied with newFile false, so the existing selection is not replaced.
		for (int i = 0; i < allPaths.length; i++) {
			setTree(allPaths[i], false);
		}
	}

	private void addDirToModel(File f, MutableTreeNode n)
	{
		MutableTreeNode node;
		// get all files in this directory that are directories
		File[] contents = f.listFiles(new DirsOnlyFilter(false));
		if (contents != null) {
			Arrays.sort(contents);
		}
		try {
			// Lists only one level. Deeper levels are loaded when their node is expanded.
			for (int i = 0; i < contents.length; i++) // only directories can be within a directory
			{
				File t = contents[i];
				String name = t.getName();
				node = new DefaultMutableTreeNode(name);
				n.insert(node, n.getChildCount());

				// Unreadable directories, those whose listing fails, or those without
				// subdirectories get no placeholder and so show no expand handle.
				if (containsDirs(t)) {
					node.insert(new DefaultMutableTreeNode(PLACEHOLDER), 0);
				}
			}
		} catch (Exception e) {
			System.out.println("addDirToModel exception: " + e);
		}
	}

	private boolean containsDirs(File f)
	{
		if (!f.canRead())// no need to go any further if we can't even read it
		{
			return false;
		} else {
			File[] files = f.listFiles(new DirsOnlyFilter(true));
			if (files != null && files.length > 0) {
				return true;
			} else {
				return false;
			}
		}
	}

	public File[] getSelectedFiles()
	{
		TreePath[] selectedPaths = tree.getSelectionPaths();
		File[] fileBuffer = new File[selectedPaths.length];
		for (int i = 0; i < selectedPaths.length; i++) {
			fileBuffer[i] = fileFromPath(selectedPaths[i]);
		}
		return fileBuffer;
	}

	public File getCurrentFile() {
		return currentFile;
	}

	public void setSelectionPath(TreePath p) {
		System.out.println("opening " + p);
		tree.setSelectionPath(p);
	}

	public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
		return;
	}

	// load the children of the node being expanded in place of its placeholder
	public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
		TreePath path = event.getPath();
		MutableTreeNode node = (MutableTreeNode) path.getPathComponent(path.getPathCount() - 1);

		// Only the first expansion loads children. After that the placeholder is gone, and the
		// node keeps what was read then.
		if (node.getChildAt(0).toString().equals(PLACEHOLDER)) {
			node.remove(0);// remove the placeholder
			addDirToModel(fileFromPath(path), node);
		}
	}

	// event handler for the tree control
	public void valueChanged(TreeSelectionEvent e) {
		TreePath p = tree.getSelectionPath();
		if (p != null) {
			// Keeps currentFile and the directory table in step with the tree selection. The Add
			// button relies on this value for tree items.
			currentFile = FileTree.fileFromPath(p);

			if (directoryModel != null) {
				directoryModel.setDirectory(currentFile);
			}
		}
	}

	public static void main(String[] args) {

	}
}
