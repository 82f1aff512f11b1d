/*
 * Immutable serializable request that either opens a forum topic or answers one, the case chosen
 * by whether topicId is null.
 */
package com.zalledor.upmove.data.parameter;

import java.io.Serializable;

/**
 * Without topicId a new topic subject is opened in categoryId; else message answers the topic.
 */
public class CreateForumEntryParameter implements Serializable {

	private static final long serialVersionUID = 1L;

	private String subject;
	private String message;
	private Integer topicId;
	private Integer categoryId;

	/**
	 * For example, ("Gear", "text", null, 4) opens a topic in category 4, while (null, "text", 17,
	 * null) posts an answer into topic 17.
	 */
	public CreateForumEntryParameter(String subject, String message, Integer topicId, Integer categoryId) {
		this.subject = subject;
		this.message = message;
		this.topicId = topicId;
		this.categoryId = categoryId;
	}

	public String getSubject() { return subject; }
	public String getMessage() { return message; }
	public Integer getTopicId() { return topicId; }
	public Integer getCategoryId() { return categoryId; }
}
