/*
 * Stand-in for InstallAnywhere's custom code API (a commercial installer builder that is not
 * rebuilt here): only what alvolio.ia.installer.customcode calls, run by CustomCodeRunner.
 */
package com.zerog.ia.api.pub;

/**
 * The installer variables. A name may be given bare or as $NAME$.
 */
public interface VariableAccess {

	/**
	 * Replaces each $NAME$ in the text by the variable's value, itself substituted.
	 */
	String substitute(String text);

	Object setVariable(String name, Object value);

	/**
	 * The value of the variable, or null if it is not set.
	 */
	Object getVariable(String name);
}
