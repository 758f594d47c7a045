/*
 * Stand-in for InstallAnywhere's message dialog (a commercial installer builder that is not
 * rebuilt here): only what alvolio.ia.installer.customcode calls.
 */
package com.zerog.awt;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * A message with one button that closes the dialog.
 */
public class ZGStandardDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private static final String[] ICONS = {"OptionPane.informationIcon", "OptionPane.warningIcon", "OptionPane.errorIcon"};

	private final JButton button = new JButton("OK");

	private final JLabel icon = new JLabel();

	public ZGStandardDialog(String title, String message) {
		setTitle(title);
		JTextArea text = new JTextArea(message, 0, 40);
		text.setLineWrap(true);
		text.setWrapStyleWord(true);
		text.setEditable(false);
		text.setOpaque(false);
		// Laid out at its width first, so that pack makes room for every wrapped line.
		text.setSize(text.getPreferredSize().width, Short.MAX_VALUE);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				dispose();
			}
		});
		JPanel buttons = new JPanel();
		buttons.add(button);
		add(icon, BorderLayout.WEST);
		add(text, BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(null);
	}

	/**
	 * 0 information, 1 warning, 2 error.
	 */
	public void setAlertLevel(int level) {
		icon.setIcon(UIManager.getIcon(ICONS[level]));
		pack();
	}

	public void setDefaultButtonLabel(String label) {
		button.setText(label);
	}

	/**
	 * The dialog has no cancel button to show.
	 */
	public void setCancelButtonVisible(boolean visible) {
	}
}
