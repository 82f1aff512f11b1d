/*
 * Serializable community message; only user, title and message have getters, while id and date are
 * held but never read here.
 */
package com.zalledor.upmove.data.api;

import java.io.Serializable;
import java.util.Date;

public class CommunityMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer id;
	private User user;
	private String title;
	private String message;
	private Date date;

	public User getUser() { return user; }
	public String getTitle() { return title; }
	public String getMessage() { return message; }
}
