/*
 * Stand-in for InstallAnywhere's custom code API (a commercial installer builder that is not
 * rebuilt here): only what alvolio.ia.installer.customcode calls, run by CustomCodeRunner.
 */
package com.zerog.ia.api.pub;

/**
 * Handed to CustomCodeAction.uninstall.
 */
public class UninstallerProxy extends HostProxy {

	UninstallerProxy(CustomCodeRunner host) {
		super(host);
	}
}
