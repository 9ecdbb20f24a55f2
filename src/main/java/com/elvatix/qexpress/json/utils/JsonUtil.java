/*
 * parseJsonFinal parses the top-level object and convert walks it recursively, so nesting keeps
 * its shape while numbers and booleans lose their type, e.g. {"n":1,"a":[true]} becomes {n="1",
 * a=["true"]}.
 */
package com.elvatix.qexpress.json.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Turns the server's JSON into maps: objects become HashMap, arrays ArrayList, and every scalar a
 * String (JSON null becomes "null").
 */
public class JsonUtil {

	@SuppressWarnings("unchecked")
	public static HashMap<String, Object> parseJsonFinal(String json) {
		try {
			Object value = convert(new JSONObject(json));
			return (HashMap<String, Object>) value;
		} catch (JSONException | NullPointerException e) {
			return new HashMap<String, Object>();
		}
	}

	private static Object convert(Object value) throws JSONException {
		if (value instanceof JSONObject) {
			JSONObject object = (JSONObject) value;
			HashMap<String, Object> map = new HashMap<String, Object>();
			Iterator<String> keys = object.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				map.put(key, convert(object.get(key)));
			}
			return map;
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < array.length(); i++) {
				list.add(convert(array.get(i)));
			}
			return list;
		}
		// Numbers keep their Java text form, so 1 reads "1" and 1.5 reads "1.5".
		return String.valueOf(value);
	}
}
