/*
 * Mutable Serializable record filled through setters; fitnessData stays null until set. lapCount
 * starts at 0 and only grows, one increaseLapCount call per entry summed into fitnessData, so it
 * must be called once for each entry merged.
 */
package com.zalledor.upmove.data;

import com.zalledor.upmove.data.api.FitnessData;

import java.io.Serializable;

/**
 * Summed fitness data of one week or month; lapCount counts the summed entries.
 */
public class PeriodStatistic implements Serializable {

	private static final long serialVersionUID = 1L;

	private int year;
	private String periodDescription;
	private FitnessData fitnessData;
	private int lapCount = 0;

	public int getYear() { return year; }
	public void setYear(int year) { this.year = year; }
	public String getPeriodDescription() { return periodDescription; }
	public void setPeriodDescription(String periodDescription) { this.periodDescription = periodDescription; }
	public FitnessData getFitnessData() { return fitnessData; }
	public void setFitnessData(FitnessData fitnessData) { this.fitnessData = fitnessData; }
	public int getLapCount() { return lapCount; }
	public void increaseLapCount() { lapCount++; }
}
