/*
 * Plain holder of an address's numeric id and name, with only getters and setters.
 */
package com.elvatix.qexpress.entity;

/** A saved address row. */
public class AddressEntity {
	private long ars_id;
	private String ars_name;

	public long getArs_id() {
		return ars_id;
	}

	public void setArs_id(long ars_id) {
		this.ars_id = ars_id;
	}

	public String getArs_name() {
		return ars_name;
	}

	public void setArs_name(String ars_name) {
		this.ars_name = ars_name;
	}
}
