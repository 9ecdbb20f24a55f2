/*
 * Wraps a HashMap<String,String> in one Serializable holder so it fits into a Bundle as a single
 * extra; setMap keeps the given map itself.
 */
package com.elvatix.qexpress.tools;

import java.io.Serializable;
import java.util.HashMap;

/** Carries a map through an Intent's extras. */
public class SerializableMaps implements Serializable {
	private static final long serialVersionUID = 1L;
	private HashMap<String, String> map;

	public HashMap<String, String> getMap() {
		return map;
	}

	public void setMap(HashMap<String, String> map) {
		this.map = map;
	}
}
