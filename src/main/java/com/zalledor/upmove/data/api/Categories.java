/*
 * Holds one tour category as a serializable value: the constructor sets every field once, only id
 * and title can be read back, and toString returns the title so a list adapter shows it directly.
 */
package com.zalledor.upmove.data.api;

import java.io.Serializable;

/**
 * A tour category with its rating scale maximum and the labels of its four ratings.
 */
public class Categories implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer id;
	private String title;
	private Integer maxRating;
	private String uphillLabel;
	private String downhillLabel;
	private String fitnessLabel;
	private String techniqueLabel;

	public Categories(int id, String title, int maxRating, String uphillLabel, String downhillLabel,
			String fitnessLabel, String techniqueLabel) {
		// The int parameters are boxed into Integer fields, so id and maxRating are never null for
		// objects made by this constructor.
		this.id = id;
		this.title = title;
		this.maxRating = maxRating;
		this.uphillLabel = uphillLabel;
		this.downhillLabel = downhillLabel;
		this.fitnessLabel = fitnessLabel;
		this.techniqueLabel = techniqueLabel;
	}

	public Integer getId() { return id; }
	public String getTitle() { return title; }

	/**
	 * Shown by ArrayAdapter in the category lists.
	 */
	@Override
	public String toString() {
		return title;
	}
}
