/*
 * Stand-in for InstallAnywhere's custom code API (a commercial installer builder that is not
 * rebuilt here): only what alvolio.ia.installer.customcode calls, run by CustomCodeRunner.
 */
package com.zerog.ia.api.pub;

/**
 * A proxy onto the variables and services of the running host.
 */
public abstract class HostProxy implements VariableAccess {

	final CustomCodeRunner host;

	HostProxy(CustomCodeRunner host) {
		this.host = host;
	}

	public String substitute(String text) {
		return host.substitute(text);
	}

	public Object setVariable(String name, Object value) {
		return host.setVariable(name, value);
	}

	public Object getVariable(String name) {
		return host.getVariable(name);
	}

	/**
	 * The host's GUIAccess or CustomError service, or null for any other class.
	 */
	public Object getService(Class<?> service) {
		return host.getService(service);
	}
}
