/*
 * Serializable private message with sender, subject, text and sent and read dates; subject, text
 * and send date can be set, so the same type also carries an outgoing message inside
 * SendMessageParameter.
 */
package com.zalledor.upmove.data.api;

import java.io.Serializable;
import java.util.Date;

/**
 * A private message; dateRead is null while unread.
 */
public class MyMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer id;
	private User from;
	private String subject;
	private String messageText;
	private Date dateSent;
	private Date dateRead;

	public Integer getId() { return id; }
	public User getFrom() { return from; }
	public String getSubject() { return subject; }
	public void setSubject(String subject) { this.subject = subject; }
	public String getMessageText() { return messageText; }
	public void setMessageText(String messageText) { this.messageText = messageText; }
	public Date getDateSent() { return dateSent; }
	public void setDateSent(Date dateSent) { this.dateSent = dateSent; }
	/**
	 * dateRead has no setter, so a message built locally keeps it null and reads as unread.
	 */
	public Date getDateRead() { return dateRead; }
}
