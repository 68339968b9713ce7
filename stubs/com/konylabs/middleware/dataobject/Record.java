// Stand-in for the host middleware server's own Record class: one row of a Dataset, its
// params kept by name.
package com.konylabs.middleware.dataobject;

import java.util.LinkedHashMap;
import java.util.Map;

public class Record {
	private Map<String, Param> params = new LinkedHashMap<String, Param>();

	public void setParam(Param param) {
		params.put(param.getName(), param);
	}

	public Param getParam(String name) {
		return params.get(name);
	}

	public String toString() {
		return params.values().toString();
	}
}
