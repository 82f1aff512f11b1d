/*
 * One read-only serializable forum reply: author, text and date have getters, while the id is
 * stored but not exposed.
 */
package com.zalledor.upmove.data.api;

import java.io.Serializable;
import java.util.Date;

public class ForumAnswer implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer id;
	private User user;
	private String message;
	private Date date;

	public User getUser() { return user; }
	public String getMessage() { return message; }
	public Date getDate() { return date; }
}
