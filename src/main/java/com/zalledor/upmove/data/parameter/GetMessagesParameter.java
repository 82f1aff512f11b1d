/*
 * Immutable serializable message query with a boxed onlyNew flag and a last sync Date; both may be
 * null, and the Date reference is stored as passed, not copied.
 */
package com.zalledor.upmove.data.parameter;

import java.util.Date;

import java.io.Serializable;

public class GetMessagesParameter implements Serializable {

	private static final long serialVersionUID = 1L;

	private Boolean onlyNew;
	private Date lastSync;

	public GetMessagesParameter(Boolean onlyNew, Date lastSync) {
		this.onlyNew = onlyNew;
		this.lastSync = lastSync;
	}

	public Boolean getOnlyNew() { return onlyNew; }
	public Date getLastSync() { return lastSync; }
}
