// Stand-in for the host middleware server's own Param class: one named value of a
// Result or a Record.
package com.konylabs.middleware.dataobject;

public class Param {
	private String name;
	private String value;
	private String type;

	public Param() {
	}

	public Param(String name, String value, String type) {
		this.name = name;
		this.value = value;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String toString() {
		return name + "=" + value + (type == null ? "" : " (" + type + ")");
	}
}
