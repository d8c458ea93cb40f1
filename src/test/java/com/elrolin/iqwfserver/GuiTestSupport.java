package com.elrolin.iqwfserver;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Helpers for tests that drive the Swing windows as a user would, and start the upload server
 * stand-in from stubs/ in a child process.
 */
public abstract class GuiTestSupport {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	protected Process server;

	@After
	public void closeAll() throws Exception {
		// Every window is disposed so that a later test's waitForWindow can't find a window left
		// over from this one.
		onEdt(() -> {
			for (Window w : Window.getWindows()) {
				w.dispose();
			}
			return null;
		});
		if (server != null) {
			// This waits until the child process has really ended, so its port and folder are free
			// again.
			server.destroyForcibly().waitFor();
		}
	}

	/** Starts stubs/UploadServer.java on a free port over folder and returns its URL. */
	protected String startServer(File folder, String... options) throws Exception {
		int port;
		// Port 0 lets the system pick a free port. The socket is closed before the child binds
		// that port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"stubs/UploadServer.java", String.valueOf(port), folder.toString()));
		cmd.addAll(Arrays.asList(options));
		server = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
		// The first line of output shows that the server has started, so the URL can be used at
		// once.
		assertTrue(out.readLine().startsWith("Upload server stand-in"));
		// The rest of the output is drained so that the child never blocks on a full pipe.
		new Thread(() -> out.lines().forEach(l -> { })).start();
		return "http://127.0.0.1:" + port;
	}

	/** Runs main in a child JVM in the folder dir and returns all it printed. */
	protected static String runJava(File dir, Class<?> main, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), main.getName()));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		// All output is read before waitFor, so a child that prints a lot cannot fill the pipe and
		// block both sides.
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return out;
	}

	/** Sets user.home to home and builds the program's FileTree in a shown frame. */
	protected static JFrame showFileTree(String remoteHost, String uploadFolder, File home) throws Exception {
		// user.home is set first, because the queue and config files are placed under it.
		System.setProperty("user.home", home.toString());
		return onEdt(() -> {
			JFrame f = new JFrame();
			new FileTree(f.getContentPane(), remoteHost, uploadFolder);
			f.setSize(800, 600);
			f.setVisible(true);
			return f;
		});
	}

	protected static <T> T onEdt(Callable<T> c) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		// invokeAndWait blocks until c has run on the event thread. A checked exception from c
		// comes back wrapped twice.
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(c.call());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return result.get();
	}

	protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// The condition is polled on the event thread every 50 ms, for up to 30 seconds.
		long end = System.currentTimeMillis() + 30000;
		while (!onEdt(condition)) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/** The first component of type under c, itself included, that passes test. */
	protected static <T extends Component> T find(Component c, Class<T> type, Predicate<T> test) {
		// The search is depth-first and checks c before its children, so the first match in
		// component order wins.
		if (type.isInstance(c) && test.test(type.cast(c))) {
			return type.cast(c);
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				T found = find(child, type, test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Waits for a shown window of type with that title (null: any) and returns it. */
	protected static <T extends Window> T waitForWindow(Class<T> type, String title) throws Exception {
		AtomicReference<T> found = new AtomicReference<>();
		waitFor(type.getSimpleName() + " " + title, () -> {
			for (Window w : Window.getWindows()) {
				// Only dialogs and frames have titles, so other windows match only when title is
				// null.
				String t = w instanceof Dialog ? ((Dialog) w).getTitle() : w instanceof Frame ? ((Frame) w).getTitle() : null;
				// If several windows match, the last one in Window.getWindows() is returned.
				if (type.isInstance(w) && w.isShowing() && (title == null || title.equals(t))) {
					found.set(type.cast(w));
				}
			}
			return found.get() != null;
		});
		return found.get();
	}

	/** Presses the button with that text under c, from the event thread, without waiting. */
	protected static void click(Component c, String text) throws Exception {
		AbstractButton b = onEdt(() -> find(c, AbstractButton.class, x -> text.equals(x.getText())));
		// invokeLater is used so that a modal dialog opened by the click does not block the test
		// thread.
		SwingUtilities.invokeLater(() -> b.doClick());
	}

	/** Presses the button with that text in the dialog w and waits until w has closed. */
	protected static void answer(Window w, String button) throws Exception {
		click(w, button);
		waitFor("closing " + button, () -> !w.isShowing());
	}

	/** The field at index i of the DialogLayout panel in w (labels and fields alternate). */
	protected static JTextField fields(Window w, int i) {
		// Labels sit at even indices and fields at odd ones, so field n is at index 2n + 1.
		return (JTextField) find(w, JPanel.class, p -> p.getLayout() instanceof DialogLayout).getComponent(i);
	}

	protected static JTable table(Component c, Class<?> modelType) throws Exception {
		return onEdt(() -> find(c, JTable.class, t -> modelType.isInstance(t.getModel())));
	}
}
