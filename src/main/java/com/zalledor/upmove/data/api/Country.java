/*
 * Serializable country with id and name; only the id has a getter, so the name is reached through
 * toString.
 */
package com.zalledor.upmove.data.api;

import java.io.Serializable;

public class Country implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer id;
	private String name;

	public Integer getId() { return id; }

	/**
	 * Shown by ArrayAdapter in the country spinner.
	 */
	@Override
	public String toString() {
		return name;
	}
}
