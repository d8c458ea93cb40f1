/*
 * Checks the program's entry points. FileExplorerApplet.main with a URL and a folder shows a frame
 * holding the File menu, the tree, the upload panel, the Upload button and both tables; run in a
 * child JVM, it prints a message when its parameters are missing or the URL is invalid.
 * UploadPanel.main shows its "Upload Test" frame, and HttpUploader.main prints a text file's
 * content and its encoded forms.
 */
package com.elrolin.iqwfserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JTree;

import org.junit.Test;

/**
 * Job 1, starting the uploader, and job 12, the small entry points.
 */
public class StartTest extends GuiTestSupport {

	@Test
	public void mainShowsTheUploaderWindow() throws Exception {
		// Points home at an empty folder so the program reads no leftover settings.
		System.setProperty("user.home", temp.newFolder("home").toString());
		FileExplorerApplet.main(new String[] { "http://127.0.0.1:8080", "/up" });
		JFrame frame = waitForWindow(JFrame.class, null);
		onEdt(() -> {
			assertNotNull(find(frame, JMenu.class, m -> m.getText().equals("File")));
			assertNotNull(find(frame, JTree.class, t -> true));
			assertNotNull(find(frame, UploadPanel.class, p -> true));
			assertNotNull(find(frame, JButton.class, b -> b.getText().equals("Upload")));
			return null;
		});
		assertNotNull(table(frame, DirectoryModel.class));
		assertNotNull(table(frame, UploadListModel.class));
	}

	@Test
	public void mainEndsWithoutItsParameters() throws Exception {
		// First with no arguments, then with a first argument that is not a URL.
		assertTrue(runJava(temp.getRoot(), FileExplorerApplet.class).contains("Missing Parameters - existing..."));
		assertTrue(runJava(temp.getRoot(), FileExplorerApplet.class, "no url", "/up").contains("Invalid remoteHost URL"));
	}

	@Test
	public void uploadPanelMainOpensItsTestFrame() throws Exception {
		UploadPanel.main(new String[] { "http://127.0.0.1:8080", "/up" });
		JFrame frame = waitForWindow(JFrame.class, "Upload Test");
		assertNotNull(onEdt(() -> find(frame, UploadPanel.class, p -> true)));
	}

	@Test
	public void httpUploaderMainPrintsATextFilePathEncoded() throws Exception {
		File text = temp.newFile("text.txt");
		Files.write(text.toPath(), "a b/c".getBytes("UTF-8"));
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Captures printed output; the finally restores System.out for later tests.
		System.setOut(new PrintStream(printed, true));
		try {
			HttpUploader.main(new String[] { text.toString() });
		} finally {
			System.setOut(out);
		}
		// Expected output: the raw text "a b/c", then twice with the space encoded as %20 and the
		// slash kept; in the format string %% is a literal percent sign and %n the platform line
		// separator.
		assertEquals(String.format("a b/c%na%%20b/c%na%%20b/c%n"), printed.toString());
	}
}
