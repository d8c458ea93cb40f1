/*
 * These tests drive uploads through the program's upload panel to a local HTTP server that writes
 * into a temporary "served" folder, and they check the bytes that arrive under served/up. Each
 * test calls open first, which fills the panel and queue fields that the helpers below use. Swing
 * state is read and changed only inside onEdt. A test then waits on status text or dialogs.
 * Servers started with a user and password answer 401 until the right Basic login is sent. Servers
 * started with --read-only answer "500 No rights" to writes.
 */
package com.elrolin.iqwfserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.Test;

/**
 * Jobs 4 to 8: uploads through the program's FileTree and UploadPanel to the server stand-in.
 */
public class UploadTest extends GuiTestSupport {

	private File served;
	private UploadPanel panel;
	private UploadListModel queue;

	/**
	 * serverOptions go straight to the server command line: none, "user password", or
	 * "--read-only".
	 */
	private void open(String... serverOptions) throws Exception {
		served = temp.newFolder("served");
		new File(served, "up").mkdir();
		JFrame frame = showFileTree(startServer(served, serverOptions), "/up", temp.newFolder("home"));
		panel = onEdt(() -> find(frame, UploadPanel.class, p -> true));
		// The queue is the model of the table whose model is an UploadListModel, so rows added
		// here are the ones the panel uploads.
		queue = (UploadListModel) table(frame, UploadListModel.class).getModel();
	}

	/**
	 * Local files go under temp/local so that they stay apart from the served folder.
	 */
	private File local(String path, byte[] data) throws Exception {
		File f = new File(temp.getRoot(), "local/" + path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
		return f;
	}

	private File onServer(String path) {
		return new File(served, "up/" + path);
	}

	private void enqueue(File... files) throws Exception {
		onEdt(() -> {
			for (File f : files) {
				// Inserting at index getRowCount appends, so rows keep the order of the arguments.
				queue.addItem(queue.getRowCount(), f.toString());
			}
			return null;
		});
	}

	private void uploadUntil(String status) throws Exception {
		click(panel, "Upload");
		// Both conditions must hold at once, so a status that appears before loadQueueButton is
		// enabled does not end the wait.
		waitFor(status, () -> panel.statusField.getText().startsWith(status) && panel.loadQueueButton.isEnabled());
	}

	private static byte[] bytes(File f) throws Exception {
		return Files.readAllBytes(f.toPath());
	}

	@Test
	public void uploadsLooseFilesAndFoldersWithTheirSubfolders() throws Exception {
		open();
		File loose = local("loose.txt", "loose".getBytes());
		// "lo" begins "local", the folder above it: its files still land under up/lo.
		File a = local("lo/a.txt", "in a folder".getBytes());
		File b = local("lo/sub/b.bin", new byte[] { 0, 1, 2, (byte) 255 });
		List<String> seen = Collections.synchronizedList(new ArrayList<>());
		// most[0] is the highest value seen on the per-file bar and most[1] the highest on the
		// overall bar.
		int[] most = new int[2];
		onEdt(() -> {
			panel.statusField.addPropertyChangeListener("text", e -> seen.add((String) e.getNewValue()));
			panel.progressBar.addChangeListener(e -> most[0] = Math.max(most[0], panel.progressBar.getValue()));
			panel.overallProgressBar.addChangeListener(e -> most[1] = Math.max(most[1], panel.overallProgressBar.getValue()));
			return null;
		});
		// Enqueuing the folder lo instead of its files must carry its subfolder sub to the server.
		enqueue(loose, a.getParentFile());

		uploadUntil("All Done");

		assertArrayEquals(bytes(loose), bytes(onServer("loose.txt")));
		assertArrayEquals(bytes(a), bytes(onServer("lo/a.txt")));
		assertArrayEquals(bytes(b), bytes(onServer("lo/sub/b.bin")));
		assertEquals(0, queue.getRowCount());
		assertTrue(seen.toString(), seen.contains("Uploading 3/3"));
		// The overall bar counts files: loose, a and b give 3.
		assertTrue(most[0] > 0 && most[1] == 3);
		assertFalse(onEdt(() -> panel.uploadButton.isEnabled() || panel.saveQueueButton.isEnabled()));
	}

	@Test
	public void cancelAbortsTheRunningUploadAndALaterUploadFinishesIt() throws Exception {
		open();
		// The upload takes 64 MiB, so data is still being sent when the progress listener first
		// fires. The fixed seed keeps the content the same on every run.
		byte[] data = new byte[64 << 20];
		new Random(1).nextBytes(data);
		File big = local("big.bin", data);
		enqueue(big);
		String pid = String.valueOf(server.pid());
		boolean[] halted = new boolean[1];
		onEdt(() -> {
			// Halts the server once data flows, so the upload is still running when Cancel comes.
			panel.progressBar.addChangeListener(e -> {
				if (panel.progressBar.getValue() > 0 && !halted[0]) {
					halted[0] = true;
					try {
						// SIGSTOP freezes the server process, which needs a Unix kill command. The
						// halted flag stops later progress events from sending it again.
						new ProcessBuilder("kill", "-STOP", pid).start().waitFor();
					} catch (Exception ex) {
						throw new RuntimeException(ex);
					}
				}
			});
			return null;
		});
		click(panel, "Upload");
		waitFor("data to flow", () -> halted[0]);
		click(panel, "Cancel");
		waitFor("Cancel", () -> !panel.cancelButton.isEnabled());
		// Aborting flushes the connection first, which needs the server to read again.
		new ProcessBuilder("kill", "-CONT", pid).start().waitFor();
		waitFor("Interrupted", () -> panel.statusField.getText().equals("Interrupted"));
		// An interrupted file stays queued so that it can be sent again.
		assertEquals(1, queue.getRowCount());

		click(panel, "Upload");
		// The server now holds part of big.bin, so the second run asks whether to resume. Resume
		// must finish with exactly the original bytes.
		ResumeDialog dialog = waitForWindow(ResumeDialog.class, null);
		answer(dialog, "Resume");
		waitFor("All Done", () -> panel.statusField.getText().equals("All Done"));
		assertArrayEquals(data, bytes(onServer("big.bin")));
		assertEquals(0, queue.getRowCount());
	}

	@Test
	public void filesAlreadyThereAreResumedSkippedOrOverwritten() throws Exception {
		open();
		File partial = local("partial.txt", "0123456789".getBytes());
		File skipped = local("skipped.txt", "local1".getBytes());
		File first = local("first.txt", "local2".getBytes());
		File second = local("second.txt", "local3".getBytes());
		// partial.txt on the server is 4 bytes against 10 bytes locally. Each of the other three
		// server copies is 6 bytes, the same size as its local file.
		Files.write(onServer("partial.txt").toPath(), "0123".getBytes());
		for (String name : new String[] { "skipped.txt", "first.txt", "second.txt" }) {
			Files.write(onServer(name).toPath(), "server".getBytes());
		}
		enqueue(partial, skipped, first, second);

		click(panel, "Upload");
		ResumeDialog differs = waitForWindow(ResumeDialog.class, null);
		// The sizes differ, so Resume is enabled. The server keeps the first 4 bytes and appends
		// the rest, which must equal the local file.
		assertTrue(onEdt(() -> find(differs, JButton.class, b -> b.getText().equals("Resume")).isEnabled()));
		answer(differs, "Resume");
		ResumeDialog sameSize = waitForWindow(ResumeDialog.class, null);
		// Equal sizes leave nothing to resume, so the Resume button is disabled.
		assertFalse(onEdt(() -> find(sameSize, JButton.class, b -> b.getText().equals("Resume")).isEnabled()));
		answer(sameSize, "Skip");
		// Overwrite All answers for first.txt and also for second.txt, so no fourth dialog
		// appears.
		answer(waitForWindow(ResumeDialog.class, null), "Overwrite All");
		waitFor("All Done", () -> panel.statusField.getText().equals("All Done"));

		assertArrayEquals(bytes(partial), bytes(onServer("partial.txt")));
		assertEquals("server", new String(bytes(onServer("skipped.txt"))));
		assertEquals("local2", new String(bytes(onServer("first.txt"))));
		assertEquals("local3", new String(bytes(onServer("second.txt"))));
		// Only the skipped file stays in the queue.
		assertArrayEquals(new String[] { skipped.toString() }, queue.getAllItems());
	}

	/** Fills the Login dialog and presses button; waits for the dialog to close when closes. */
	private AuthDialog login(String user, String password, String button, boolean closes) throws Exception {
		AuthDialog dialog = waitForWindow(AuthDialog.class, null);
		onEdt(() -> {
			// The user name goes in the text field at index 1 and the password in the one at index
			// 3.
			fields(dialog, 1).setText(user);
			fields(dialog, 3).setText(password);
			return null;
		});
		if (closes) {
			answer(dialog, button);
		} else {
			click(dialog, button);
		}
		return dialog;
	}

	@Test
	public void aLoginIsAskedForOnUnauthorised() throws Exception {
		open("alice", "secret");
		File f = local("f.txt", "secret data".getBytes());
		enqueue(f);

		click(panel, "Upload");
		// An empty user name with OK must keep the dialog open and show a message.
		AuthDialog dialog = login("", "secret", "OK", false);
		waitFor("the empty user name's message", () -> find(dialog, JLabel.class, l -> "Please Enter Username".equals(l.getText())) != null);
		assertTrue(onEdt(() -> dialog.isShowing()));
		login("alice", "secret", "OK", true);
		waitFor("All Done", () -> panel.statusField.getText().equals("All Done"));
		assertArrayEquals(bytes(f), bytes(onServer("f.txt")));
	}

	@Test
	public void loginCancelSkipsTheFileAndThreeFailuresSkipIt() throws Exception {
		open("alice", "secret");
		File one = local("one.txt", "1".getBytes());
		File two = local("two.txt", "2".getBytes());
		enqueue(one, two);

		click(panel, "Upload");
		// Cancel skips one.txt. The following three wrong logins are all for two.txt.
		login("", "", "Cancel", true);
		for (int i = 0; i < 3; i++) {
			login("alice", "wrong", "OK", true);
		}
		JDialog failed = waitForWindow(JDialog.class, "Authentication Failed");
		assertTrue(onEdt(() -> find(failed, JLabel.class, l -> ("Authentication failed for " + two + ", skipping...").equals(l.getText())) != null));
		answer(failed, "OK");
		waitFor("All Done", () -> panel.statusField.getText().equals("All Done"));
		// Both skipped files stay queued. The server refused every request without the right
		// login, so neither file exists on it.
		assertEquals(2, queue.getRowCount());
		assertFalse(onServer("one.txt").exists() || onServer("two.txt").exists());
	}

	@Test
	public void abortInTheLoginEndsTheRun() throws Exception {
		open("alice", "secret");
		enqueue(local("f.txt", "x".getBytes()));
		click(panel, "Upload");
		login("", "", "Abort", true);
		waitFor("the abort", () -> panel.statusField.getText().equals("User aborted auth process."));
	}

	@Test
	public void aServerWithoutUploadRightsIsReported() throws Exception {
		open("--read-only");
		enqueue(local("f.txt", "x".getBytes()));
		// The status text is matched as a prefix because it goes on with a path.
		uploadUntil("No Upload Rights under ");
		assertEquals(1, queue.getRowCount());
	}

	@Test
	public void aServerThatGivesNoResponseIsBusyAndIsNotAskedAgain() throws Exception {
		AtomicInteger connections = new AtomicInteger();
		// A socket that reads each request until 300 ms of silence, then closes it without
		// answering. The connection count shows whether the uploader tried again.
		try (ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try {
					while (true) {
						try (Socket s = socket.accept()) {
							connections.incrementAndGet();
							s.setSoTimeout(300);
							s.getInputStream().transferTo(OutputStream.nullOutputStream());
						} catch (SocketTimeoutException e) {
							// the request has been read: close without answering
						}
					}
				} catch (IOException e) {
					// the socket is closed at the end of the test
				}
			}).start();
			UploadListModel model = new UploadListModel();
			// A panel built on a bare table with null arguments serves only as the progress
			// listener for the direct call.
			UploadPanel listener = new UploadPanel(new JTable(model), model, null, null);
			File f = local("f.txt", "x".getBytes());
			Exception e = assertThrows(Exception.class, () -> new HttpUploader(new ArrayList()).upload(f,
					"http://127.0.0.1:" + socket.getLocalPort(), "/up", "/", listener, new ConnectionInfo(), 0));
			assertEquals("Server is temporarily busy - Please retry later", e.getMessage());
			// Exactly one connection means the closed, unanswered request was not retried.
			assertEquals(1, connections.get());
		}
	}

	@Test
	public void urlEncodeKeepsLettersAndDigitsOnly() {
		// Letters and digits stay as they are. A space becomes %20, '/' becomes %2f and é (char
		// 0xE9) becomes %e9, all with lowercase hex.
		assertEquals("a1%20%2f%e9", new HttpUploader().URLEncode("a1 /\u00e9"));
	}
}
