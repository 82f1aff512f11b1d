/*
 * Read-only serializable forum topic; locked is a primitive boolean, so a topic is unlocked unless
 * the field is set.
 */
package com.zalledor.upmove.data.api;

import java.io.Serializable;

public class ForumTopic implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer id;
	private String name;
	private boolean locked;

	public Integer getId() { return id; }
	public String getName() { return name; }
	public boolean isLocked() { return locked; }
}
