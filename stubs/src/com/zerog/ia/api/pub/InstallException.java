/*
 * Stand-in for InstallAnywhere's custom code API (a commercial installer builder that is not
 * rebuilt here): only what alvolio.ia.installer.customcode calls, run by CustomCodeRunner.
 */
package com.zerog.ia.api.pub;

/**
 * Thrown by a custom code action that fails.
 */
public class InstallException extends Exception {

	private static final long serialVersionUID = 1L;
}
