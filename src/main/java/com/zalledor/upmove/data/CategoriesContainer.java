/*
 * Bundles the category and road-type arrays into one Serializable object, so both are written and
 * read together. The arrays are kept as passed, not copied, and are only exposed through getters.
 */
package com.zalledor.upmove.data;

import com.zalledor.upmove.data.api.CategorieRoadType;
import com.zalledor.upmove.data.api.Categories;

import java.io.Serializable;

/**
 * Categories and their road types as saved to the private file "categories".
 */
public class CategoriesContainer implements Serializable {

	private static final long serialVersionUID = 1L;

	private Categories[] categories;
	private CategorieRoadType[] categoryRoadTypes;

	public CategoriesContainer(Categories[] categories, CategorieRoadType[] categoryRoadTypes) {
		this.categories = categories;
		this.categoryRoadTypes = categoryRoadTypes;
	}

	public Categories[] getCategories() { return categories; }
	public CategorieRoadType[] getCategoryRoadTypes() { return categoryRoadTypes; }
}
