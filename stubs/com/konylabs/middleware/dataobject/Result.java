// Stand-in for the host middleware server's own Result class: what a service answers,
// its params kept by name and its datasets by id.
package com.konylabs.middleware.dataobject;

import java.util.LinkedHashMap;
import java.util.Map;

public class Result {
	private Map<String, Param> params = new LinkedHashMap<String, Param>();
	private Map<String, Dataset> datasets = new LinkedHashMap<String, Dataset>();

	public void setParam(Param param) {
		params.put(param.getName(), param);
	}

	public Param getParam(String name) {
		return params.get(name);
	}

	public void setDataSet(Dataset dataset) {
		datasets.put(dataset.id, dataset);
	}

	public Dataset findDataset(String id) {
		return datasets.get(id);
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Param param : params.values())
			sb.append(param).append("\n");
		for (Dataset dataset : datasets.values())
			sb.append(dataset).append("\n");
		return sb.toString();
	}
}
