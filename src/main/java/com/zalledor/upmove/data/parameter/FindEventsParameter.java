/*
 * Immutable serializable event search combining free-text criteria with a position, a sort mode
 * and a category filter.
 */
package com.zalledor.upmove.data.parameter;

import com.zalledor.upmove.data.api.GPSPosition;

import java.io.Serializable;

/**
 * sort 1 = all, 5 = by distance to position; categoryId 0 = all.
 */
public class FindEventsParameter implements Serializable {

	private static final long serialVersionUID = 1L;

	private String criteria;
	private GPSPosition position;
	private Integer sort;
	private Integer categoryId;

	/**
	 * sort and categoryId are boxed and may be null; with sort 5 the position is the reference
	 * point, so ("bike", here, 5, 0) asks for events of all categories ordered by distance from
	 * here.
	 */
	public FindEventsParameter(String criteria, GPSPosition position, Integer sort, Integer categoryId) {
		this.criteria = criteria;
		this.position = position;
		this.sort = sort;
		this.categoryId = categoryId;
	}

	public String getCriteria() { return criteria; }
	public GPSPosition getPosition() { return position; }
	public Integer getSort() { return sort; }
	public Integer getCategoryId() { return categoryId; }
}
