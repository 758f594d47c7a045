/*
 * Stand-in for InstallAnywhere's custom code API (a commercial installer builder that is not
 * rebuilt here): only what alvolio.ia.installer.customcode calls, run by CustomCodeRunner.
 */
package com.zerog.ia.api.pub;

/**
 * Writes errors to the install log.
 */
public interface CustomError {

	void appendError(String message, int type);

	void setLogDescription(String description);

	void log();
}
