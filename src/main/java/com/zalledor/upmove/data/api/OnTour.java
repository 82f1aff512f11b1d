/*
 * Read-only serializable place on a tour: name, creator, postal location, category id, description
 * and thumbnail URL; the id field is held without a getter, and PointOfInterest can link one
 * through setOnTourPoi.
 */
package com.zalledor.upmove.data.api;

import java.io.Serializable;

/**
 * A place along tours (hut, hotel, bike store ...); categoryId as in Constants.getOnTourCategory.
 */
public class OnTour implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer id;
	private String name;
	private User user;
	private POILocation location;
	private Integer categoryId;
	private String description;
	private String thumbnailUrl;

	public String getName() { return name; }
	public User getUser() { return user; }
	public POILocation getLocation() { return location; }
	public Integer getCategoryId() { return categoryId; }
	public String getDescription() { return description; }
	public String getThumbnailUrl() { return thumbnailUrl; }
}
