/*
 * Models one recorded activity as an array of laps plus overall totals, and passes unit conversion
 * down that tree. convertToApi and convertFromApi each call the same method on the activity totals
 * first, then on every lap in order. hasLapToSplit checks whether any lap's coordinate array is
 * longer than Constants.MAX_COORDINATES. removeLapCoordiantes pulls every lap's coordinates out
 * into a table keyed by lap start date.
 */
package com.zalledor.upmove.data.api;

import com.zalledor.upmove.config.Constants;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Hashtable;

public class Activity implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private Integer id;
	private Lap laps[];
	
	private FitnessData activityFitnessData;
	private Integer date;
	private Integer lastSynced;
	
	private boolean m_isUploaded = false;
	
	/**
	 * Laps start as null, so convertToApi, convertFromApi and removeLapCoordiantes throw
	 * NullPointerException until setLaps has run.
	 */
	public Activity()
	{
		id = 0;
		laps = null;
	}
	
	public int getId() 
	{
		return id;
	}
	public void setId(int id) 
	{
		this.id = id;
	}
	public Lap[] getLaps() 
	{
		return laps;
	}
	public void setLaps(Lap[] laps) 
	{
		this.laps = laps;
	}
	public FitnessData getActivityFitnessData() 
	{
		return activityFitnessData;
	}
	public void setActivityFitnessData(FitnessData activityFitnessData)
	{
		this.activityFitnessData = activityFitnessData;
		
		
	}
	
	public int getDate() 
	{
		return date;
	}
	public void setDate(int date) 
	{
		this.date = date;
	}
	
	/**
	 * Needs non-null activityFitnessData and laps, and every lap needs its own totals and
	 * coordinates, because Lap.convertToApi loops over them.
	 */
	public void convertToApi()
	{
		activityFitnessData.convertToApi();
		for (int i=0 ; i < laps.length ;i++)
		{
			laps[i].convertToApi();
		}
	}
	
	public boolean isUploaded() {
		return m_isUploaded;
	}

	public void setUploaded(boolean isUploaded) {
		this.m_isUploaded = isUploaded;
	}

	public Integer getLastSynced() {
		return lastSynced;
	}

	public void setLastSynced(Integer lastSynced) {
		this.lastSynced = lastSynced;
	}

	public void convertFromApi()
	{
		activityFitnessData.convertFromApi();
		for (int i=0 ; i < laps.length ;i++)
		{
			laps[i].convertFromApi();
		}
	}
	
	/**
	 * Stops at the first lap with more than MAX_COORDINATES points. A null or empty lap array
	 * gives false, while a lap whose coordinate array is null throws.
	 */
	public boolean hasLapToSplit()
	{
		boolean isNeedToSplit = false;
		if (laps != null && laps.length>0)
		{
			for (int k =0 ;k<laps.length;k++)
			{
				int count = laps[k].getLapCoordinates().length;
				if (count > Constants.MAX_COORDINATES)
				{
					isNeedToSplit = true;
					break;
				}
			}
		}
		return isNeedToSplit;
	}
	
	/**
	 * Each lap's coordinate array moves into the table and is then set to null on the lap. If two
	 * laps share a start date, only the later lap's array is kept. Hashtable rejects null values,
	 * so a lap that already has null coordinates throws NullPointerException.
	 */
	public Hashtable<Integer, Coordinates[]> removeLapCoordiantes()
	{
		Hashtable<Integer, Coordinates[]> lapCordsTable = new Hashtable<Integer, Coordinates[]>();
		for (int i=0; i<laps.length;i++)
		{
			lapCordsTable.put(laps[i].getStartDate(), laps[i].getLapCoordinates());
			laps[i].setLapCoordinates(null);
		}
		return lapCordsTable;
	}
	
	@Override
	public String toString () 
	{
		return "Activity [id="+id+", laps="+Arrays.toString(laps)
				+ ", activityFitnessData="+activityFitnessData+", date="+date+", lastSynced="+lastSynced
				+", m_isUploaded="+m_isUploaded+"]";
	}
}
