/*
 * Stand-in for InstallAnywhere's custom code API (a commercial installer builder that is not
 * rebuilt here): only what alvolio.ia.installer.customcode calls, run by CustomCodeRunner.
 */
package com.zerog.ia.api.pub;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

/**
 * A wizard step of the host. setupUI is called each time the step is reached; false skips it.
 */
public abstract class CustomCodePanel extends JPanel implements ActionListener {

	private static final long serialVersionUID = 1L;

	/**
	 * Set by the host before any panel class is loaded.
	 */
	protected static CustomCodePanelProxy customCodePanelProxy;

	/**
	 * What a panel adds fills the host's panel area.
	 */
	public CustomCodePanel() {
		super(new BorderLayout());
	}

	public abstract boolean setupUI(CustomCodePanelProxy proxy);

	public abstract void panelIsDisplayed();

	/**
	 * Asked when Next is pressed.
	 */
	public abstract boolean okToContinue();

	/**
	 * Asked when Previous is pressed.
	 */
	public boolean okToGoPrevious() {
		return true;
	}

	public abstract String getTitle();

	public void actionPerformed(ActionEvent event) {
	}
}
