/*
 * Read-only serializable event: its organiser as a User, a postal location, start and end Dates, a
 * description, a category id and a thumbnail URL, all exposed by getters. The id field has no
 * getter.
 */
package com.zalledor.upmove.data.api;

import java.io.Serializable;
import java.util.Date;

public class Event implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer id;
	private String name;
	private User user;
	private POILocation location;
	private Date dateStart;
	private Date dateEnd;
	private String description;
	private Integer categoryId;
	private String thumbnailUrl;

	public String getName() { return name; }
	public User getUser() { return user; }
	public POILocation getLocation() { return location; }
	public Date getDateStart() { return dateStart; }
	public Date getDateEnd() { return dateEnd; }
	public String getDescription() { return description; }
	public Integer getCategoryId() { return categoryId; }
	public String getThumbnailUrl() { return thumbnailUrl; }
}
