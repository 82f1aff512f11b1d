/*
 * Read-only serializable forum category whose primitive int id defaults to 0 when unset.
 */
package com.zalledor.upmove.data.api;

import java.io.Serializable;

public class ForumCategory implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private String name;

	public int getId() { return id; }
	public String getName() { return name; }
}
