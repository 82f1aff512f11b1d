/*
 * Immutable serializable request for community messages relative to lastSynced, a boxed Long that
 * may be null.
 */
package com.zalledor.upmove.data.parameter;

import java.io.Serializable;

/**
 * lastSynced in seconds.
 */
public class GetCommunityMessagesParameter implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long lastSynced;

	public GetCommunityMessagesParameter(Long lastSynced) {
		this.lastSynced = lastSynced;
	}

	public Long getLastSynced() { return lastSynced; }
}
