/*
 * Immutable serializable request for road types by category; the primitive int categoryId can't be
 * null, so 0 serves as the all-categories value.
 */
package com.zalledor.upmove.data.parameter;

import java.io.Serializable;

/**
 * categoryId 0 = all categories.
 */
public class GetCategorieRoadTypesParameter implements Serializable {

	private static final long serialVersionUID = 1L;

	private int categoryId;

	public GetCategorieRoadTypesParameter(int categoryId) {
		this.categoryId = categoryId;
	}

	public int getCategoryId() { return categoryId; }
}
