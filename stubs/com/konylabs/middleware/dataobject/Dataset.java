// Stand-in for the host middleware server's own Dataset class: the records of one query,
// kept in order under an id.
package com.konylabs.middleware.dataobject;

import java.util.ArrayList;
import java.util.List;

public class Dataset {
	String id;
	private List<Record> records = new ArrayList<Record>();

	public void setId(String id) {
		this.id = id;
	}

	public void setRecord(Record record) {
		records.add(record);
	}

	public List<Record> getRecords() {
		return records;
	}

	public Record getRecord(int index) {
		return records.get(index);
	}

	public String toString() {
		StringBuilder sb = new StringBuilder("dataset " + id + ":");
		for (Record record : records)
			sb.append("\n  ").append(record);
		return sb.toString();
	}
}
