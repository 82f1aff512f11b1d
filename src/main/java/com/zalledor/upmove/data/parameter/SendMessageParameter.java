/*
 * Immutable serializable request sending one MyMessage to several users; the id array and the
 * message are stored as passed, so later changes by the caller show here.
 */
package com.zalledor.upmove.data.parameter;

import com.zalledor.upmove.data.api.MyMessage;

import java.io.Serializable;

public class SendMessageParameter implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer[] toUserIds;
	private MyMessage message;

	public SendMessageParameter(Integer[] toUserIds, MyMessage message) {
		this.toUserIds = toUserIds;
		this.message = message;
	}

	public Integer[] getToUserIds() { return toUserIds; }
	public MyMessage getMessage() { return message; }
}
