/*
 * Immutable serializable request that carries one blog entry text, which may be null.
 */
package com.zalledor.upmove.data.parameter;

import java.io.Serializable;

public class SendBlogEntryParameter implements Serializable {

	private static final long serialVersionUID = 1L;

	private String text;

	public SendBlogEntryParameter(String text) {
		this.text = text;
	}

	public String getText() { return text; }
}
