/*
 * Holds a company's id and name with a checked flag that starts false. Being Serializable, it can
 * travel in Intent extras or go through MyApplication.saveObject.
 */
package com.elvatix.qexpress.entity;

import java.io.Serializable;

/** A delivery company, checked when the user picks it. */
public class ExpressEntity implements Serializable {
	/**
	 * A fixed id keeps stored or passed copies readable while the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;
	private String id;
	private String company_name;
	private boolean checked;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCompany_name() {
		return company_name;
	}

	public void setCompany_name(String company_name) {
		this.company_name = company_name;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
