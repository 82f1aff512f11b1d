/*
 * Extends MyMessage with the receiver list and preview URL as stored in the local outbox table;
 * the read date simply mirrors the send date.
 */
package com.zalledor.upmove.persistence;

import com.zalledor.upmove.data.api.MyMessage;

import java.util.Date;

/**
 * The local copy of a sent private message, as kept in the outbox. It has no server id, and it
 * counts as read from the time it was sent, so opening it marks nothing read on the server.
 */
public class OutgoingMessage extends MyMessage {
	private String m_receiversString;
	private String m_previewUrl;

	/**
	 * Subject, text and send date are set afterwards through the MyMessage setters, as
	 * getSentMessages does.
	 */
	public OutgoingMessage(final String _receiversString, final String _previewUrl) {
		m_receiversString = _receiversString;
		m_previewUrl = _previewUrl;
	}

	public String getReceiversString() {
		return m_receiversString;
	}

	public String getPreviewUrl() {
		return m_previewUrl;
	}

	/**
	 * Because this returns the send date, a message without a send date also has no read date.
	 */
	@Override
	public Date getDateRead() {
		return getDateSent();
	}
}
