/*
 * Drives the FileTree frame as a user would: each test builds a temporary home folder, shows the
 * frame, acts on the event thread and polls with waitFor. The first test checks that the tree
 * selects home and that the folder table follows the tree's selection. The second queues files
 * with "Add >>", removes them, saves the queue to home, reloads it through the file chooser, and
 * checks that a file that is not a queue is refused.
 */
package com.elrolin.iqwfserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

import org.junit.Test;

/**
 * Jobs 2, 3 and 9: the folder tree and table, the upload queue, and saving and loading it.
 */
public class BrowseAndQueueTest extends GuiTestSupport {

	/** The table's names, leaving out hidden ones (the JVM makes ~/.java). */
	private static String[] names(JTable table) {
		// Column 1 holds the name in DirectoryModel and the full path in UploadListModel.
		List<String> names = new ArrayList<>();
		for (int i = 0; i < table.getRowCount(); i++) {
			names.add((String) table.getValueAt(i, 1));
		}
		names.removeIf(n -> n.startsWith("."));
		return names.toArray(new String[0]);
	}

	@Test
	public void theTreeOpensAtHomeAndListsTheSelectedFolder() throws Exception {
		// Like /root, the home folder's name repeats its parent's.
		File home = temp.newFolder("same", "same");
		new File(home, "a/deeper").mkdirs();
		new File(home, "a/inner.txt").createNewFile();
		new File(home, "b.txt").createNewFile();
		// showFileTree sets user.home, so the tree opens at this folder.
		JFrame frame = showFileTree("http://127.0.0.1/", "/up", home);
		JTree tree = onEdt(() -> find(frame, JTree.class, t -> true));
		JTable directory = table(frame, DirectoryModel.class);

		assertEquals(home, onEdt(() -> FileTree.fileFromPath(tree.getSelectionPath())));
		// Folders and files are listed together by name, so the folder "a" comes before "b.txt".
		assertArrayEquals(new String[] { "a", "b.txt" }, onEdt(() -> names(directory)));
		// Polled, since the scroll to the selection can happen after the frame is shown.
		waitFor("home scrolled to", () -> tree.getVisibleRect().contains(tree.getPathBounds(tree.getSelectionPath())));

		// Searches forward from the row after the selection for the first row whose text starts
		// with "a".
		TreePath a = onEdt(() -> tree.getNextMatch("a", tree.getLeadSelectionRow() + 1, javax.swing.text.Position.Bias.Forward));
		onEdt(() -> {
			tree.expandPath(a);
			tree.setSelectionPath(a);
			return null;
		});
		// After expanding "a", its first child in the tree is "deeper"; the table then lists both
		// entries of "a".
		assertEquals("deeper", onEdt(() -> a.getLastPathComponent().toString().equals("a") ? tree.getModel().getChild(a.getLastPathComponent(), 0).toString() : null));
		assertArrayEquals(new String[] { "deeper", "inner.txt" }, onEdt(() -> names(directory)));

		// pathFromFile and fileFromPath round-trip an absolute path outside home.
		assertEquals(new File("/root"), FileTree.fileFromPath(FileTree.pathFromFile(new File("/root"))));
	}

	/**
	 * Selects a folder row and a queue row (-1 clears the queue selection), gives the folder table
	 * focus, then presses Add; the queue selection decides where the file goes.
	 */
	private static void add(JTable directory, int row, JTable queue, int queueRow) throws Exception {
		onEdt(() -> {
			directory.setRowSelectionInterval(row, row);
			if (queueRow < 0) {
				queue.clearSelection();
			} else {
				queue.setRowSelectionInterval(queueRow, queueRow);
			}
			directory.requestFocusInWindow();
			return null;
		});
		// Focus is granted later than requestFocusInWindow returns, so it is polled before
		// clicking.
		waitFor("the table's focus", () -> directory.isFocusOwner());
		click(directory.getRootPane(), "Add >>");
	}

	@Test
	public void addRemoveSaveAndLoadTheQueue() throws Exception {
		File home = temp.newFolder("home");
		for (String name : new String[] { "a.txt", "b.txt", "c.txt" }) {
			new File(home, name).createNewFile();
		}
		JFrame frame = showFileTree("http://127.0.0.1:8080/", "/up", home);
		JTable directory = table(frame, DirectoryModel.class);
		JTable queue = table(frame, UploadListModel.class);
		UploadPanel panel = onEdt(() -> find(frame, UploadPanel.class, p -> true));
		String a = new File(home, "a.txt").toString(), b = new File(home, "b.txt").toString(), c = new File(home, "c.txt").toString();

		add(directory, 0, queue, -1);
		waitFor("a queued", () -> queue.getRowCount() == 1);
		add(directory, 1, queue, 0);
		waitFor("b queued", () -> queue.getRowCount() == 2);
		add(directory, 2, queue, 0);
		waitFor("c queued", () -> queue.getRowCount() == 3);
		// Trace: a goes into the empty queue; b is added with row 0 selected and lands after it,
		// giving a, b; c is added with row 0 selected and also lands after it, giving a, c, b.
		assertArrayEquals(new String[] { a, c, b }, onEdt(() -> names(queue)));
		assertTrue(onEdt(() -> panel.uploadButton.isEnabled() && panel.saveQueueButton.isEnabled()));

		onEdt(() -> {
			queue.setRowSelectionInterval(1, 1);
			return null;
		});
		click(frame, "<< Remove");
		waitFor("c removed", () -> queue.getRowCount() == 2);
		assertArrayEquals(new String[] { a, b }, onEdt(() -> names(queue)));

		click(panel, "Save");
		// The queue file is named from the URL's host alone, so port 8080 does not appear in it.
		File saved = new File(home, "127.0.0.1.iqw");
		waitFor("the queue file", () -> saved.isFile() && panel.statusField.getText().equals("Queue file Saved"));
		for (int i = 0; i < 2; i++) {
			onEdt(() -> {
				queue.setRowSelectionInterval(0, 0);
				return null;
			});
			click(frame, "<< Remove");
		}
		waitFor("an empty queue", () -> queue.getRowCount() == 0);
		// Both buttons turn off once the queue is empty and back on after a load.
		assertFalse(onEdt(() -> panel.uploadButton.isEnabled() || panel.saveQueueButton.isEnabled()));

		click(panel, "Load");
		// Load opens a file chooser dialog; a null title matches any shown dialog.
		JDialog open = waitForWindow(JDialog.class, null);
		JFileChooser chooser = onEdt(() -> find(open, JFileChooser.class, x -> true));
		onEdt(() -> {
			// The chooser's filter accepts the .iqw queue file and rejects a .txt file.
			assertTrue(chooser.getFileFilter().accept(saved) && !chooser.getFileFilter().accept(new File(home, "a.txt")));
			chooser.setSelectedFile(saved);
			chooser.approveSelection();
			return null;
		});
		waitFor("the loaded queue", () -> queue.getRowCount() == 2);
		assertArrayEquals(new String[] { a, b }, onEdt(() -> names(queue)));
		assertTrue(onEdt(() -> panel.uploadButton.isEnabled()));

		File notAQueue = temp.newFile("other.iqw");
		Files.write(notAQueue.toPath(), "not a queue".getBytes());
		// Plain text does not parse as XStream XML, so loadQueue returns false.
		assertFalse(((UploadListModel) queue.getModel()).loadQueue(notAQueue));
	}
}
