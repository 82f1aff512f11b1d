/*
 * Read-only serializable id and value pair; under the scaling, a value of 1 500 000 stands for
 * 1.5.
 */
package com.zalledor.upmove.data.api;

import java.io.Serializable;

/**
 * One altitude algorithm parameter; value is scaled by 1 000 000.
 */
public class ConfigurationParam implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private long value;

	public int getId() { return id; }
	public long getValue() { return value; }
}
