/*
 * Shows a fixed-size login dialog with user name and password fields and OK, Cancel and Abort
 * buttons. Each button's listener stores one of the three button constants in result and disposes
 * the dialog. OK also copies the typed text into username and password. With a modal dialog,
 * setVisible returns only after dispose, so a caller then reads result and the getters. Escape is
 * bound to the same listener as Cancel.
 */
package com.elrolin.iqwfserver;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

public class AuthDialog extends JDialog {

	private JTextField passwordField;
	private JTextField userNameField;
	private String username = "";
	private String password = "";
	private JLabel statusLabel;
	/**
	 * Stays 0, which matches none of the button constants, when the dialog is closed from its
	 * title bar, since no listener handles that case.
	 */
	public int result;
	
	
	public static final int 	OK_BUTTON = -3000;
	public static final int 	CANCEL_BUTTON = -3001;
	public static final int 	ABORT_BUTTON = -3002;

	/**
	 * Runs the dialog alone under a throwaway Frame; its window listener ends the JVM when the
	 * window is closed.
	 */
	public static void main(String[] args) {
		try {
			AuthDialog dialog = new AuthDialog(new Frame(), true);
			dialog.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					System.exit(0);
				}
			});
			dialog.setVisible(true);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private class OkButtonActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			username = userNameField.getText();
			// An empty user name keeps the dialog open with a message in the status label, and
			// result and password are left unchanged.
			if(username.length() == 0) {
				statusLabel.setText("Please Enter Username" );
				return;
			}
			result = OK_BUTTON;
			username = userNameField.getText();
			password = passwordField.getText();
			dispose();
		}
	}

	private class CancelButtonActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			result = CANCEL_BUTTON;
			dispose();
		}
	}

	private class AbortButtonActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			result = ABORT_BUTTON;
			dispose();
		}
	}

	public AuthDialog(Frame owner, boolean modal) {
		super(owner,modal);

		CancelButtonActionListener lst = new CancelButtonActionListener();		
		// Registered on the root pane with WHEN_IN_FOCUSED_WINDOW, so Escape triggers Cancel
		// whichever field has focus.
		getRootPane().registerKeyboardAction(lst, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

		setTitle("Login");
		setBounds(100, 100, 300, 139);
		JPanel componentPanel = new JPanel();
		componentPanel.setLayout(new BorderLayout());
		componentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(componentPanel);
		{
			// Labels and fields go into this panel in label, field, label, field order, which is
			// the order its layout receives them.
			JPanel panel = new JPanel(new DialogLayout());
			componentPanel.add(panel, BorderLayout.NORTH);
			{
				JLabel label = new JLabel();
				panel.add(label);
				label.setText("User Name");
			}
			{
				userNameField = new JTextField();
				panel.add(userNameField);
			}
			{
				JLabel label = new JLabel();
				panel.add(label);
				label.setText("Password");
			}
			{
				passwordField = new JTextField();
				panel.add(passwordField);
			}
		}
		{
			JPanel panel = new JPanel();
			componentPanel.add(panel, BorderLayout.SOUTH);
			{
				JButton button = new JButton();
				button.addActionListener(new OkButtonActionListener());
				button.setText("OK");
				panel.add(button);
			}
			{
				JButton button = new JButton();
				button.addActionListener(lst);
				button.setText("Cancel");
				panel.add(button);
			}
			{
				JButton button = new JButton();
				button.addActionListener(new AbortButtonActionListener());
				button.setText("Abort");
				panel.add(button);
			}
		}
		{
			JPanel panel = new JPanel();
			panel.setLayout(new BorderLayout());
			componentPanel.add(panel, BorderLayout.CENTER);
			{
				// Starts empty; only the OK listener writes to it.
				statusLabel = new JLabel();
				panel.add(statusLabel, BorderLayout.WEST);
			}
		}
		setResizable(false);
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}
	
}
