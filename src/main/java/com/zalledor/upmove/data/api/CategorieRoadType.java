/*
 * Immutable Serializable road-type record: every field is set once in the constructor and only
 * read through getters afterwards.
 */
package com.zalledor.upmove.data.api;

import java.io.Serializable;

/**
 * Road type of a category. color is hex without '#', rising_aid marks a lift (drawn dotted).
 */
public class CategorieRoadType implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private String title;
	private String color;
	/**
	 * Boxed, so it may be null; unboxing getRising_aid() into a boolean throws for null.
	 */
	private Boolean rising_aid;
	private int categoryId;

	public CategorieRoadType(int id, String title, String color, Boolean rising_aid, int categoryId) {
		this.id = id;
		this.title = title;
		this.color = color;
		this.rising_aid = rising_aid;
		this.categoryId = categoryId;
	}

	public int getId() { return id; }
	public String getTitle() { return title; }
	public String getColor() { return color; }
	public Boolean getRising_aid() { return rising_aid; }
	public int getCategoryId() { return categoryId; }
}
