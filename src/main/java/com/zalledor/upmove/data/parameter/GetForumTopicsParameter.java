/*
 * Immutable serializable request for the topics of one forum category, given by a boxed and
 * possibly null category id.
 */
package com.zalledor.upmove.data.parameter;

import java.io.Serializable;

public class GetForumTopicsParameter implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer categoryId;

	public GetForumTopicsParameter(Integer categoryId) {
		this.categoryId = categoryId;
	}

	public Integer getCategoryId() { return categoryId; }
}
