/*
 * Immutable serializable request for the forum categories of one area, given by a boxed, possibly
 * null area id.
 */
package com.zalledor.upmove.data.parameter;

import java.io.Serializable;

public class GetForumCategoriesParameter implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer areaId;

	public GetForumCategoriesParameter(Integer areaId) {
		this.areaId = areaId;
	}

	public Integer getAreaId() { return areaId; }
}
