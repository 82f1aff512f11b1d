/*
 * One lap of an activity: its totals, its coordinate points and a start date that Activity uses as
 * the table key when it removes coordinates. convertToApi converts the totals and then every
 * coordinate for transport, while convertFromApi converts only the totals.
 */
package com.zalledor.upmove.data.api;

import java.io.Serializable;

public class Lap implements Serializable {
	
	private static final long serialVersionUID = 1L;

	private Integer id;
	private FitnessData lapFitnessData;
	private Coordinates lapCoordinates[];
	private Integer  startDate;
	
	private Integer categoryId; 
	private Integer mhr;
	
	/**
	 * A new lap has id and start date 0 and categoryId and mhr 1. lapFitnessData and
	 * lapCoordinates stay null until they are set.
	 */
	public Lap()
	{
		id = 0;
		
		startDate=0;
		categoryId = 1;
		mhr = 1;
	}
	
	public int getId() 
	{
		return id;
	}
	public void setId(int id) 
	{
		this.id = id;
	}
	
	public FitnessData getLapFitnessData() 
	{
		return lapFitnessData;
	}
	public void setLapFitnessData(FitnessData lapFitnessData) 
	{
		this.lapFitnessData = lapFitnessData;
	}
	public Coordinates[] getLapCoordinates() 
	{
		return lapCoordinates;
	}
	public void setLapCoordinates(Coordinates[] lapCoordinates) 
	{
		this.lapCoordinates = lapCoordinates;
	}
	public int getStartDate() 
	{
		return startDate;
	}
	public void setStartDate(int startDate) 
	{
		this.startDate = startDate;
	}
	/**
	 * Needs non-null lapFitnessData and lapCoordinates. After Activity.removeLapCoordiantes has
	 * set the coordinates to null, this loop throws NullPointerException.
	 */
	public void convertToApi()
	{
		lapFitnessData.convertToApi();
		for(int i = 0; i < lapCoordinates.length; i++ )
		{
			lapCoordinates[i].convertDataForTransport();
		}
	}
	
	public void convertFromApi()
	{
		lapFitnessData.convertFromApi();
	}
	
	public Integer getCategoryId() 
	{
		return categoryId;
	}
	public void setCategoryId(Integer categoryId) 
	{
		this.categoryId = categoryId;
	}
	public Integer getMhr() 
	{
		return mhr;
	}
	public void setMhr(Integer mhr) 
	{
		this.mhr = mhr;
	}
	
}
