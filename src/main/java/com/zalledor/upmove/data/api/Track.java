/*
 * Describes either a route or a folder entry. setAsFolder fills the folder id, title and second
 * line and marks the object as a folder, after which isFolder returns true. The remaining fields
 * hold route details: name, dates, counts, elevation and length figures, owner, ratings, image
 * URLs, road-type shares and three version strings. Each of these has a plain getter and setter
 * that store and return values unchanged.
 */
package com.zalledor.upmove.data.api;

import java.io.Serializable;
import java.util.Date;

public class Track implements Serializable
{
	/**
	 * Turns from false to true only in setAsFolder, and no method sets it back, so calling
	 * setFolderId alone leaves the object a non-folder.
	 */
	private boolean isFolder = false;
	private Integer folderId;
	private String folderTitle;
	private String folderSecondLine;
	
	public final Integer folderId()
	{
		return folderId;
	}
	
	/**
	 * Returns the field folderTitle under the name folderName.
	 */
	public final String folderName()
	{
		return folderTitle;
	}
	
	public final String folderSecondLine()
	{
		return folderSecondLine;
	}
	
	public final void setAsFolder(Integer id, String title, String secondline)
	{
		folderId = id;
		folderTitle = title;
		folderSecondLine = secondline;
		
		isFolder = true;
	}
	
	/**
	 * Changes only folderId, leaving the folder title, second line and flag as they were.
	 */
	public final void setFolderId(Integer id)
	{
		folderId = id;
	}
	
	public final boolean isFolder()
	{
		return isFolder;
	}
	
	/**
	 * Nothing here sets defaults for these fields, unlike Activity and Lap, so every wrapper field
	 * reads as null until its setter runs.
	 */
	private Integer id;
	private String name;
	private String description;
	/**
	 * created and lastUpdate are mutable java.util.Date objects. The getters return the stored
	 * instance, so a caller that changes it also changes this track.
	 */
	private Date created;
	private Integer downloads;
	private Integer driven;
	private Integer duration;
	private Integer elevationDifference;
	private Integer elevationDifferenceDown;
	private Integer elevationDifferenceDownComplete;
	private Integer eleveationDifferenceComplete;
	private Boolean isOwn;
	private Date lastUpdate;
	private Integer length;
	private Integer lengthComplete;
	private Integer localGuides;
	private String mapPreviewUrl;
	private User owner;
	/**
	 * rating and the four Float scores below are boxed and may be null, so unboxing one into a
	 * float before its setter has run throws NullPointerException.
	 */
	private Float rating;
	private String thumbnailUrl;
	private String trackProfileImageUrl;
	private Float fitness;
	private Float technique;
	private Float uphill;
	private Float downhill;
	private Integer categoryId;
	private Integer distanceToCurrentPosition;
	/**
	 * The setter stores the caller's array itself, so later changes to that array show through
	 * this track.
	 */
	private RoadTypePercentage[] roadTypesPercentage;
	private Integer clientId;
	
	private String versionIOS;
	private String versionIPhone;
	private String versionApp;
	
	public Integer getId() 
	{
		return id;
	}
	public void setId(Integer id)
	{
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public Date getCreated() {
		return created;
	}
	public void setCreated(Date created) {
		this.created = created;
	}
	public Integer getDownloads() {
		return downloads;
	}
	public void setDownloads(Integer downloads) {
		this.downloads = downloads;
	}
	public Integer getDriven() {
		return driven;
	}
	public void setDriven(Integer driven) {
		this.driven = driven;
	}
	public Integer getDuration() {
		return duration;
	}
	public void setDuration(Integer duration) {
		this.duration = duration;
	}
	public Integer getElevationDifference() {
		return elevationDifference;
	}
	public void setElevationDifference(Integer elevationDifference) {
		this.elevationDifference = elevationDifference;
	}
	public Integer getElevationDifferenceDown() {
		return elevationDifferenceDown;
	}
	public void setElevationDifferenceDown(Integer elevationDifferenceDown) {
		this.elevationDifferenceDown = elevationDifferenceDown;
	}
	
	/**
	 * Returns a Boolean that is null until set, so a test such as if (track.getIsOwn()) throws
	 * NullPointerException in that case.
	 */
	public Boolean getIsOwn() 
	{
		return isOwn;
	}
	public void setIsOwn(Boolean isOwn) 
	{
		this.isOwn = isOwn;
	}
	
	public Date getLastUpdate() {
		return lastUpdate;
	}
	public void setLastUpdate(Date lastUpdate) {
		this.lastUpdate = lastUpdate;
	}
	public Integer getLength() {
		return length;
	}
	public void setLength(Integer length) {
		this.length = length;
	}
	public Integer getLocalGuides() {
		return localGuides;
	}
	public void setLocalGuides(Integer localGuides) {
		this.localGuides = localGuides;
	}
	public String getMapPreviewUrl() {
		return mapPreviewUrl;
	}
	public void setMapPreviewUrl(String mapPreviewUrl) {
		this.mapPreviewUrl = mapPreviewUrl;
	}

	public User getOwner() {
		return owner;
	}
	public void setOwner(User owner) {
		this.owner = owner;
	}

	public Float getRating() {
		return rating;
	}
	public void setRating(Float rating) {
		this.rating = rating;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}
	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	public String getTrackProfileImageUrl() {
		return trackProfileImageUrl;
	}
	public void setTrackProfileImageUrl(String trackProfileImageUrl) {
		this.trackProfileImageUrl = trackProfileImageUrl;
	}

	public Float getFitness() {
		return fitness;
	}
	public void setFitness(Float fitness) {
		this.fitness = fitness;
	}

	public Float getTechnique() {
		return technique;
	}
	public void setTechnique(Float technique) {
		this.technique = technique;
	}

	public Float getUphill() {
		return uphill;
	}
	public void setUphill(Float uphill) {
		this.uphill = uphill;
	}

	public Float getDownhill() {
		return downhill;
	}
	public void setDownhill(Float downhill) {
		this.downhill = downhill;
	}
	
	public Integer getCategoryId() {
		return categoryId;
	}
	public void setCategoryId(Integer categoryId) {
		this.categoryId = categoryId;
	}
	public RoadTypePercentage[] getRoadTypesPercentage() {
		return roadTypesPercentage;
	}
	public void setRoadTypesPercentage(RoadTypePercentage[] roadTypesPercentage) {
		this.roadTypesPercentage = roadTypesPercentage;
	}
	public Integer getDistanceToCurrentPosition() {
		return distanceToCurrentPosition;
	}
	public void setDistanceToCurrentPosition(Integer distanceToCurrentPosition) {
		this.distanceToCurrentPosition = distanceToCurrentPosition;
	}
	/**
	 * The three version strings are stored and returned unchanged, and nothing here parses or
	 * compares them.
	 */
	public String getVersionIOS() 
	{
		return versionIOS;
	}
	public void setVersionIOS(String versionIOS) 
	{
		this.versionIOS = versionIOS;
	}
	public String getVersionIPhone() 
	{
		return versionIPhone;
	}
	public void setVersionIPhone(String versionIPhone) 
	{
		this.versionIPhone = versionIPhone;
	}
	public String getVersionApp() 
	{
		return versionApp;
	}
	public void setVersionApp(String versionApp) 
	{
		this.versionApp = versionApp;
	}
}
