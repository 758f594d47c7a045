/*
 * Stand-in for InstallAnywhere's custom code API (a commercial installer builder that is not
 * rebuilt here): only what alvolio.ia.installer.customcode calls, run by CustomCodeRunner.
 */
package com.zerog.ia.api.pub;

/**
 * Handed to CustomCodeAction.install; shows the progress in the host's window.
 */
public class InstallerProxy extends HostProxy {

	InstallerProxy(CustomCodeRunner host) {
		super(host);
	}

	public void setProgressPercentage(float percent) {
		host.showProgress(percent);
	}

	public void setProgressStatusText(String text) {
		host.showStatus(text);
	}
}
