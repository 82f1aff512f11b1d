/*
 * Like a period total but keyed only by year; fitnessData stays null until set. lapCount starts at
 * 0 and grows by one per increaseLapCount call.
 */
package com.zalledor.upmove.data;

import com.zalledor.upmove.data.api.FitnessData;

import java.io.Serializable;

/**
 * Summed fitness data of one year; lapCount counts the summed laps.
 */
public class YearStatistic implements Serializable {

	private static final long serialVersionUID = 1L;

	private int year;
	private FitnessData fitnessData;
	private int lapCount = 0;

	public int getYear() { return year; }
	public void setYear(int year) { this.year = year; }
	public FitnessData getFitnessData() { return fitnessData; }
	public void setFitnessData(FitnessData fitnessData) { this.fitnessData = fitnessData; }
	public int getLapCount() { return lapCount; }
	public void increaseLapCount() { lapCount++; }
}
