/*
 * Bundles the search options for a track lookup: free-text criteria, the caller's GPS position,
 * two restriction flags, a sort code and a category id. Callers either use the public setters on
 * an existing instance or go through the nested Builder. The Builder fills one private instance
 * and hands that same object out. Defaults are null text and position, both flags false, and sort
 * and category 0.
 */
package com.zalledor.upmove.data.parameter;

import com.zalledor.upmove.config.ApiConstants;
import com.zalledor.upmove.data.api.GPSPosition;

import java.io.Serializable;

public class FindTracksParameter implements Serializable {
	
	private static final long serialVersionUID = 4815250263496409794L;

	private String criteria = null;
	
	private GPSPosition currentPosition = null;
	
	/**
	 * Boxed Boolean, so the setters accept null, which replaces the false default.
	 */
	private Boolean onlyUpmoveTour = false;
	
	private Boolean onlyOwnTracks = false;
	
	/**
	 * Zero means no Builder sort method was called; the Builder otherwise stores an ApiConstants
	 * code.
	 */
	private Integer sort = 0;
	
	private Integer categoryId = 0;
	
	private FindTracksParameter() {
		
	}
	
	/**
	 * Copies all six values as given, nulls included, without any checks.
	 */
	private FindTracksParameter(final String _criteria, final GPSPosition _currentPosition, final Boolean _onlyUpmoveTour, 
			final Boolean _onlyOwnTracks, final Integer _sort, final Integer _categoryId) {
		this.criteria = _criteria;
		this.currentPosition = _currentPosition;
		this.onlyUpmoveTour = _onlyUpmoveTour;
		this.onlyOwnTracks = _onlyOwnTracks;
		this.sort = _sort;
		this.categoryId = _categoryId;
	}
		
	public String getCriteria() {
		return criteria;
	}

	public void setCriteria(String _criteria) {
		this.criteria = _criteria;
	}

	public GPSPosition getCurrentPosition() {
		return currentPosition;
	}

	public void setCurrentPosition(GPSPosition _currentPosition) {
		this.currentPosition = _currentPosition;
	}

	public Boolean getOnlyUpmoveTour() {
		return onlyUpmoveTour;
	}

	public void setOnlyUpmoveTour(Boolean _onlyUpmoveTour) {
		this.onlyUpmoveTour = _onlyUpmoveTour;
	}
	
	public Boolean getOnlyOwnTracks() {
		return onlyOwnTracks;
	}

	public void setOnlyOwnTracks(Boolean _onlyOwnTracks) {
		this.onlyOwnTracks = _onlyOwnTracks;
	}

	public Integer getSort() {
		return sort;
	}

	public void setSort(Integer _sort) {
		this.sort = _sort;
	}

	public void setCategoryId(Integer _categoryId) {
		this.categoryId = _categoryId;
	}

	public Integer getCategoryId() {
		return categoryId;
	}

	/**
	 * Each method writes straight into the one param instance and returns this for chaining.
	 * create returns that same instance, so calling create twice yields one object, and builder
	 * calls made afterwards change a parameter that was already handed out.
	 */
	public static class Builder {
		
		private FindTracksParameter param = new FindTracksParameter();
		
		public Builder setCriteria(final String criteria) {
			param.criteria = criteria;
			return this;
		}
		
		/**
		 * sortByName and sortByDistance write the same field, so whichever runs last decides the
		 * sort.
		 */
		public Builder sortByName() {
			param.sort = ApiConstants.SORT_BY_NAME;
			return this;
		}
		
		public Builder sortByDistance() {
			param.sort = ApiConstants.SORT_BY_DISTANCE;		
			return this;
		}
		
		public Builder setLocation(final GPSPosition location) {
			param.currentPosition = location;
			return this;
		}
		
		/**
		 * Takes a primitive int, so the Builder cannot set the category to null.
		 */
		public Builder setCategory(final int category) {
			param.categoryId = category;
			return this;
		}

		/**
		 * Only ever sets true; no Builder method resets this flag or onlyUpmoveTour to false.
		 */
		public Builder setOnlyUserTracks() {
			param.onlyOwnTracks = true;
			return this;
		}
		
		public Builder setOnlyUpmoveTours() {
			param.onlyUpmoveTour = true;
			return this;
		}
		
		public FindTracksParameter create() {					
			return param;
		}
		
	}
	
}
