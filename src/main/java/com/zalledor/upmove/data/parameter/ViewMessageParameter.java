/*
 * Immutable serializable request to open one private message, given by a boxed and possibly null
 * message id.
 */
package com.zalledor.upmove.data.parameter;

import java.io.Serializable;

public class ViewMessageParameter implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer messageId;

	public ViewMessageParameter(Integer messageId) {
		this.messageId = messageId;
	}

	public Integer getMessageId() { return messageId; }
}
