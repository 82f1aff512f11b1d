/*
 * Immutable serializable user search by free-text criteria and a boxed sort code, either of which
 * may be null.
 */
package com.zalledor.upmove.data.parameter;

import java.io.Serializable;

public class FindUserParameter implements Serializable {

	private static final long serialVersionUID = 1L;

	private String criteria;
	private Integer sort;

	public FindUserParameter(String criteria, Integer sort) {
		this.criteria = criteria;
		this.sort = sort;
	}

	public String getCriteria() { return criteria; }
	public Integer getSort() { return sort; }
}
