/*
 * Starts the uploader either as an applet or from main, where a stub supplies the two parameters
 * from the command line. The constructor sets up commons-logging and the HTTP client's user agent
 * through system properties. init builds the GUI on the Swing event thread: a File menu whose
 * Options item opens OptionsDialog, then a FileTree in the content pane. The FileTree is created
 * only once both parameters are present and remoteHost parses as a URL.
 */
package com.elrolin.iqwfserver;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class FileExplorerApplet extends JApplet {

	private static final long serialVersionUID = 1L;

	private JPanel jContentPane = null;

	/**
	 * Does the applet host's part: args[0] is remoteHost and args[1] uploadFolder, null when
	 * missing. Closing the frame ends the program.
	 */
	public static void main(final String[] args){
		JFrame frame = new JFrame("IQWFUploader");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		FileExplorerApplet applet = new FileExplorerApplet();
		applet.setStub(new AppletStub() {
			public String getParameter(String name) {
				// Maps a parameter name to its argument position, so with a single argument
				// getParameter("uploadFolder") gives null and createGUI exits.
				int i = Arrays.asList("remoteHost", "uploadFolder").indexOf(name);
				return i >= 0 && i < args.length ? args[i] : null;
			}
			public boolean isActive() {
				return true;
			}
			public URL getDocumentBase() {
				return null;
			}
			public URL getCodeBase() {
				return null;
			}
			public AppletContext getAppletContext() {
				return null;
			}
			public void appletResize(int width, int height) {
			}
		});
		frame.getContentPane().add(applet);
		// Called directly because no browser drives the applet's life cycle here; it must follow
		// setStub so that getParameter has a stub to ask.
		applet.init();
		frame.setSize(800, 600);
		frame.setVisible(true);
	}
	
	public FileExplorerApplet() {
        System.setProperty("org.apache.commons.logging.Log",
                        "org.apache.commons.logging.impl.SimpleLog");
        System.setProperty("org.apache.commons.logging.simplelog.showdatetime",
                "true");
        System.setProperty(
            "org.apache.commons.logging.simplelog.log.com.elrolin.iqwfserver",
            "trace");
        System.setProperty("httpclient.useragent",
            "Elrolin IQ Web/FTP Server Applet");
	}
	
	public void init() {
		try {
	        // invokeAndWait blocks until createGUI has run on the event thread; an exception it
	        // throws arrives wrapped and is only printed.
	        SwingUtilities.invokeAndWait(
	            new Runnable(){
	        public void run() {
			createGUI();
	        }});
	    } catch (Exception e)	{
	    	e.printStackTrace();
	        System.err.println("createGUI didn't successfully complete");
	    }
	}

    /**
     * Walks up the container chain to the nearest Frame to own the Options dialog; with none above
     * the applet it returns a new, unshown Frame.
     */
    private Frame findParent(){
    	Frame f = null;
    	Container c;
    	
    	for(c = this;c != null && !(c instanceof Frame);c = c.getParent());
    	
    	if(c == null)
    		f = new Frame();
    	else
    		f = (Frame) c; 
    	
    	return f;
    }

    
	/**
	 * This method initializes jContentPane
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane() {
		// Created on the first call, and the same panel is returned afterwards.
		if (jContentPane == null) {
			jContentPane = new JPanel();
			jContentPane.setLayout(new BorderLayout());
		}
		return jContentPane;
	}

    private void createGUI(){

        //Create the menu bar.
        JMenuBar menuBar = new JMenuBar();

        //Build the first menu.
        JMenu fileMenu = new JMenu("File");
        
        
        ActionListener optionsListener = new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                    System.out.println("Menu item [" 
                            + event.getActionCommand() 
                            + "] was pressed.");
                    Frame f = findParent();
                    new OptionsDialog(f);
                }
        };

        JMenuItem item;
        fileMenu.add(item = new JMenuItem("Options"));
        item.addActionListener(optionsListener);

        //Finally, add the fileMenu to menuBAr
        menuBar.add(fileMenu);

        //Set the menu bar.
        setJMenuBar(menuBar);

        //Set up the menu bars and other components.
        setSize(600,600);
        setContentPane(getJContentPane());
        
		String remoteHost = getParameter("remoteHost");
		String uploadFolder = getParameter("uploadFolder");
		
		// A missing parameter ends the whole JVM with status 0, not just the applet.
		if(remoteHost == null || uploadFolder == null){
			System.err.println("Missing Parameters - existing...");
			System.exit(0);
		}
		
		try {
			// Built only to check the syntax of remoteHost; the URL object is discarded.
			new URL(remoteHost);
		} catch (MalformedURLException e) {
			System.err.println("Invalid remoteHost URL - existing...");
			e.printStackTrace();
			System.exit(0);
		}		

		new FileTree(getContentPane(), remoteHost, uploadFolder);
    }

}
