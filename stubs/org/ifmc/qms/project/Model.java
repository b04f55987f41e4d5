/*
 * Stand-in for the outside framework's project Model: a data model the project uses, by name
 * (loaded with PluginResourceManager.loadModel).
 */
package org.ifmc.qms.project;

public class Model {

	private final String name;

	public Model(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
