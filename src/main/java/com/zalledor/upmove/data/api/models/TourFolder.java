/*
 * Serializable holder for a tour folder's id and title; it has no setters, so within this class
 * only getTestInstance assigns the two fields.
 */
package com.zalledor.upmove.data.api.models;

import java.io.Serializable;

public final class TourFolder implements Serializable {

	private static final long serialVersionUID = -7492237408149045111L;

	private Integer id;
	
	private String title;
	
	public final Integer id() {
		return id;
	}
	
	public final String title() {
		return title;
	}
	
	/**
	 * Writes the private fields directly and stores null for either argument unchanged.
	 */
	public static final TourFolder getTestInstance(Integer id, String title) {
		TourFolder tmp = new TourFolder();
		tmp.id = id;
		tmp.title = title;
		return tmp;
	}

	@Override
	public String toString() {
		return "TourFolder [id=" + id + ", title=" + title + "]";
	}
	
	
	
}
