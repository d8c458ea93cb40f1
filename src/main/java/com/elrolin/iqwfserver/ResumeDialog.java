package com.elrolin.iqwfserver;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Modal dialog for a file that is already on the server. After it closes, result holds the code of
 * the pressed button, or stays 0 if the window was closed another way. The caller shows it.
 */
public class ResumeDialog extends JDialog {

	/**
	 * This stays 0 if the window is closed by its title bar, which matches none of the button
	 * codes.
	 */
	public int result;

	/**
	 * Each code is RESUME_BUTTON minus the button's index in texts. The order of these constants
	 * must match that array.
	 */
	public static final int 	RESUME_BUTTON = -5000;
	public static final int 	OVERWRITE_BUTTON = -5001;
	public static final int 	SKIP_BUTTON = -5002;
	public static final int 	RESUME_ALL_BUTTON = -5003;
	public static final int 	OVERWRITE_ALL_BUTTON = -5004;
	public static final int 	SKIP_ALL_BUTTON = -5005;

	private class ButtonActionListener implements ActionListener {
		private int code;

		public ButtonActionListener(int code) {
			this.code = code;
		}

		public void actionPerformed(ActionEvent e) {
			// result is set before dispose() so the caller sees it once show() returns.
			result = code;
			dispose();
		}
	}

	/**
	 * resume is true when the server's copy differs in size from the local file; only then are
	 * Resume and Resume All enabled.
	 */
	public ResumeDialog(Frame owner, String file, boolean resume) {
		super(owner, true);

		setTitle("File Exists");
		JPanel componentPanel = new JPanel();
		componentPanel.setLayout(new BorderLayout());
		componentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(componentPanel);
		{
			JLabel label = new JLabel();
			label.setText(file + " is already on the server.");
			label.setBorder(new EmptyBorder(0, 0, 5, 0));
			componentPanel.add(label, BorderLayout.NORTH);
		}
		{
			JPanel panel = new JPanel(new GridLayout(2, 3, 5, 5));
			componentPanel.add(panel, BorderLayout.CENTER);
			// Index i gets the code -5000 - i. For example, "Skip" at index 2 gets -5002,
			// SKIP_BUTTON.
			String[] texts = { "Resume", "Overwrite", "Skip", "Resume All", "Overwrite All", "Skip All" };
			for (int i = 0; i < texts.length; i++) {
				JButton button = new JButton();
				button.setText(texts[i]);
				button.addActionListener(new ButtonActionListener(RESUME_BUTTON - i));
				panel.add(button);
			}
			// Components 0 and 3 are "Resume" and "Resume All". This depends on the order of
			// texts.
			panel.getComponent(0).setEnabled(resume);
			panel.getComponent(3).setEnabled(resume);
		}
		// Unlike OptionsDialog, this dialog is not shown here; the caller's show() or setVisible
		// blocks until a button is pressed.
		pack();
		setLocationRelativeTo(owner);
	}
}
