/*
 * Stand-in for InstallAnywhere's custom code API (a commercial installer builder that is not
 * rebuilt here): only what alvolio.ia.installer.customcode calls, run by CustomCodeRunner.
 */
package com.zerog.ia.api.pub;

/**
 * The host's wizard buttons.
 */
public interface GUIAccess {

	void setNextButtonEnabled(boolean enabled);

	void setExitButtonEnabled(boolean enabled);
}
