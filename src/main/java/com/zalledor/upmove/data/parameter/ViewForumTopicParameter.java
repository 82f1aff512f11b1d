/*
 * Immutable serializable request to open one forum topic, given by a boxed and possibly null topic
 * id.
 */
package com.zalledor.upmove.data.parameter;

import java.io.Serializable;

public class ViewForumTopicParameter implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer topicId;

	public ViewForumTopicParameter(Integer topicId) {
		this.topicId = topicId;
	}

	public Integer getTopicId() { return topicId; }
}
