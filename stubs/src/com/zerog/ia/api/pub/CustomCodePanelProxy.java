/*
 * Stand-in for InstallAnywhere's custom code API (a commercial installer builder that is not
 * rebuilt here): only what alvolio.ia.installer.customcode calls, run by CustomCodeRunner.
 */
package com.zerog.ia.api.pub;

/**
 * Handed to CustomCodePanel.setupUI.
 */
public class CustomCodePanelProxy extends HostProxy {

	CustomCodePanelProxy(CustomCodeRunner host) {
		super(host);
	}
}
