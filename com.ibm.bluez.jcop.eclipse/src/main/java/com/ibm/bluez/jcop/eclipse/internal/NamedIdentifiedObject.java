package com.ibm.bluez.jcop.eclipse.internal;

/**
 * Base of the objects contributed through the plug-in's extension points: the id and name of the
 * extension element, set by the ExtensionObjectFactory right after creation.
 */
public abstract class NamedIdentifiedObject {

	private String id;

	private String name;

	public void init(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getID() {
		return id;
	}

	public String getName() {
		return name;
	}
}
