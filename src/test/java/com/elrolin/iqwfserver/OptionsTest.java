/*
 * Opens the Options dialog from the File menu and checks how it saves, then exercises
 * ConnectionInfo's save and load pairs directly. A non-numeric port keeps the dialog open and
 * writes no file; a numeric port saves to the home folder, and a fresh ConnectionInfo reads the
 * same values back. The old forms use the working folder, so they run in a child JVM whose folder
 * is the temporary root, and the test checks the printed line.
 */
package com.elrolin.iqwfserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;

import org.junit.Test;

/**
 * Job 10, the Options dialog, and job 11, the connection settings files.
 */
public class OptionsTest extends GuiTestSupport {

	@Test
	public void optionsAreSavedToTheHomeFolderAndReadBack() throws Exception {
		File home = temp.newFolder("home");
		// Set before main so the dialog reads and writes this folder.
		System.setProperty("user.home", home.toString());
		FileExplorerApplet.main(new String[] { "http://127.0.0.1:8080", "/up" });
		JFrame frame = waitForWindow(JFrame.class, null);
		JMenu file = onEdt(() -> find(frame, JMenu.class, m -> m.getText().equals("File")));
		click(file.getPopupMenu(), "Options");
		OptionsDialog dialog = waitForWindow(OptionsDialog.class, null);
		String[] values = { "proxy.test", "port", "puser", "ppass", "alice", "secret" };
		onEdt(() -> {
			for (int i = 0; i < values.length; i++) {
				// Fields sit at odd indices 1, 3, ... 11 because labels take the even ones.
				fields(dialog, 2 * i + 1).setText(values[i]);
			}
			return null;
		});
		click(dialog, "OK");
		waitFor("the port's message", () -> find(dialog, JLabel.class, l -> l.getText().startsWith("Please")) != null);
		assertTrue(onEdt(() -> dialog.isShowing()));
		File cfg = new File(home, "IQWFUploader.cfg");
		// The port failed to parse, so OK returned before saveConfig and no file exists.
		assertFalse(cfg.exists());

		// Index 3 is the Proxy Port field.
		onEdt(() -> fields(dialog, 3)).setText("3128");
		answer(dialog, "OK");
		ConnectionInfo read = new ConnectionInfo();
		assertTrue(read.loadConfig());
		assertEquals("proxy.test 3128 puser ppass alice secret", read.proxyHost + " " + read.proxyPort + " "
				+ read.proxyUser + " " + read.proxyPassword + " " + read.authUser + " " + read.authPassword);
	}

	@Test
	public void connectionInfoMainWritesSettingsThatLoadConfigReads() throws Exception {
		System.setProperty("user.home", temp.getRoot().toString());
		ConnectionInfo.main(new String[0]);
		ConnectionInfo read = new ConnectionInfo();
		assertTrue(read.loadConfig());
		assertEquals("AQEQWEQW 20", read.authUser + " " + read.proxyPort);
	}

	/** Run in a child JVM by the test below: the old forms use the working folder. */
	public static void main(String[] args) {
		ConnectionInfo info = new ConnectionInfo();
		info.authUser = "bob";
		info.proxyHost = "proxy.old";
		info.proxyPort = 8;
		info.useSSL = true;
		// Prints loadConfigOld's result followed by the values it read, which the test below
		// matches.
		info.saveConfigOld();
		ConnectionInfo read = new ConnectionInfo();
		System.out.println(read.loadConfigOld() + " " + read.authUser + " " + read.proxyHost + " " + read.proxyPort + " " + read.useSSL);
	}

	@Test
	public void theOldFormReadsBackWhatItWrote() throws Exception {
		assertTrue(runJava(temp.getRoot(), OptionsTest.class).contains("true bob proxy.old 8 true"));
	}
}
