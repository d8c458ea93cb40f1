/*
 * Loads the saved connection settings, shows six of them as label and field pairs, and on OK
 * copies the fields back and saves them. Because the dialog is modal, the constructor blocks in
 * setVisible(true) and returns only after a successful OK, Cancel or Escape disposes it. The
 * status label in the centre shows why OK left the dialog open.
 */
package com.elrolin.iqwfserver;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

/**
 * Modal dialog for the proxy and login options kept in ~/IQWFUploader.cfg. The constructor shows it
 * and returns once it is closed; OK saves the options.
 */
public class OptionsDialog extends JDialog {

	/**
	 * Filled by loadConfig in the constructor and written back by OK; OK sets only the six edited
	 * settings, so any other setting keeps its loaded value when saved.
	 */
	private ConnectionInfo connectionInfo = new ConnectionInfo();
	private JTextField proxyHostField;
	private JTextField proxyPortField;
	private JTextField proxyUserField;
	private JTextField proxyPasswordField;
	private JTextField userNameField;
	private JTextField passwordField;
	private JLabel statusLabel;

	private class OkButtonActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// A port that is not a number keeps the dialog open with a message.
			int port;
			try {
				// trim lets a port typed with spaces parse; empty or non-numeric text stops here,
				// before connectionInfo is changed or anything is saved.
				port = Integer.parseInt(proxyPortField.getText().trim());
			} catch (NumberFormatException ex) {
				statusLabel.setText("Please Enter a numeric Proxy Port");
				return;
			}
			connectionInfo.proxyHost = proxyHostField.getText();
			connectionInfo.proxyPort = port;
			connectionInfo.proxyUser = proxyUserField.getText();
			connectionInfo.proxyPassword = proxyPasswordField.getText();
			connectionInfo.authUser = userNameField.getText();
			connectionInfo.authPassword = passwordField.getText();
			// On a failed save the dialog stays open, but connectionInfo already holds the new
			// values.
			if (!connectionInfo.saveConfig()) {
				statusLabel.setText("Could not save the options");
				return;
			}
			dispose();
		}
	}

	private class CancelButtonActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			dispose();
		}
	}

	/**
	 * Adds the label before the field so DialogLayout pairs them; the field is returned so OK can
	 * read it later.
	 */
	private JTextField addField(JPanel panel, String text, String value) {
		JLabel label = new JLabel();
		panel.add(label);
		label.setText(text);
		JTextField field = new JTextField(value);
		panel.add(field);
		return field;
	}

	public OptionsDialog(Frame owner) {
		super(owner, true);
		// Must come before the fields are built, since each field takes its current value as
		// initial text.
		connectionInfo.loadConfig();

		CancelButtonActionListener lst = new CancelButtonActionListener();
		// Escape anywhere in the window runs the same listener as Cancel.
		getRootPane().registerKeyboardAction(lst, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

		setTitle("Options");
		JPanel componentPanel = new JPanel();
		componentPanel.setLayout(new BorderLayout());
		componentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(componentPanel);
		{
			// Labels and fields are added in pairs, label first, as DialogLayout lays them out.
			JPanel panel = new JPanel(new DialogLayout());
			componentPanel.add(panel, BorderLayout.NORTH);
			proxyHostField = addField(panel, "Proxy Host", connectionInfo.proxyHost);
			// The port is shown as its decimal text, which OK parses back.
			proxyPortField = addField(panel, "Proxy Port", String.valueOf(connectionInfo.proxyPort));
			proxyUserField = addField(panel, "Proxy User", connectionInfo.proxyUser);
			proxyPasswordField = addField(panel, "Proxy Password", connectionInfo.proxyPassword);
			userNameField = addField(panel, "User Name", connectionInfo.authUser);
			passwordField = addField(panel, "Password", connectionInfo.authPassword);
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
		}
		{
			statusLabel = new JLabel(" ");
			componentPanel.add(statusLabel, BorderLayout.CENTER);
		}
		// Width is fixed at 320 and height taken from the layout; sizing has to happen before
		// setVisible, which blocks.
		setSize(320, getPreferredSize().height);
		setLocationRelativeTo(owner);
		setVisible(true);
	}
}
