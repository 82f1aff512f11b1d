/*
 * Groups one device model's parameter list under an id and a text label, all read-only.
 */
package com.zalledor.upmove.data.api;

import java.io.Serializable;

/**
 * Altitude parameters for one device model (text).
 */
public class ConfigurationParamContainer implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer id;
	private String text;
	private ConfigurationParam[] params;

	public Integer getId() { return id; }
	public String getText() { return text; }
	/**
	 * Returns the held array itself, so changes made by a caller show in this object.
	 */
	public ConfigurationParam[] getParams() { return params; }

	/** The label the settings screen's spinner shows. */
	@Override
	public String toString() { return text; }
}
