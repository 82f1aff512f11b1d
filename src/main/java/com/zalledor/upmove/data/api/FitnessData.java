/*
 * Carries one set of fitness figures for an activity or a lap: elevation, climb and descent rates,
 * speed, distance, durations, heart rate and calories. Both constructors set the fields through
 * init. addValues merges another set into a running total. convertToApi replaces NaN climb and
 * descent averages with zero, and convertFromApi divides the twelve distance, elevation and speed
 * fields by one million.
 */
package com.zalledor.upmove.data.api;

import java.io.Serializable;
import java.text.NumberFormat;

public class FitnessData implements Serializable {
	
	public static final int COUNT=14;
	
	private static final long serialVersionUID = 1L;
	
	public Double elevationUp;
	public Double elevationDown;
	public Double elevationMax;
	public Double elevationMin;
	public Double upAvg;
	public Double downMax;
	public Double downAvg;
	public Double upMax;
	public Double speedMin;
	public Double speedMax;
	public Double speedAvg;
	public Double length;
	public Double heartBeatsMax;
	public Double heartBeatsMin;
	public Double heartBeatsAvg;
	public Double calories;
	public Integer durationNetto;
	public Integer durationBrutto;
	
	public Long timestamp;
	
	/**
	 * Every field starts at zero. The init call then sets the same seventeen fields to zero again,
	 * and calories and timestamp, which init never sets, stay at zero from the lines above.
	 */
	public FitnessData()
	{
		elevationUp = 0D;
		elevationDown = 0D;
		elevationMax = 0D;
		elevationMin = 0D;
		upAvg = 0D;
		downMax = 0D;
		downAvg = 0D;
		upMax = 0D;
		speedMin = 0D;
		speedMax = 0D;
		speedAvg = 0D;
		length = 0D;
		heartBeatsMax = 0D;
		heartBeatsMin = 0D;
		heartBeatsAvg = 0D;
		calories = 0D;
		durationNetto = 0;
		durationBrutto = 0;
		timestamp = 0L;

		init(0D, 0D, 0D, 0D, 0D, 0D, 0D, 0D, 0D, 0D, 0D, 0D, 0, 0, 0, 0, 0);
	}
	
	/**
	 * The argument order differs from the field order, with upMax and downMax passed before upAvg
	 * and downAvg. The three heart-rate arguments are ints.
	 */
	public FitnessData(double _elevationUp, double _elevationDown, double _elevetionMax, double _elevtionMin,
			double _upMax, double _downMax, double _upAvg, double _downAvg, double _speedMin, double _speedMax,
			double _speedAvg, double _length, int _durationNetto, int _durationBrutto, int _heartBeatsMax,
			int _heartBeatsMin, int _heartBeatsAvg)
	{
		calories = 0D;
		timestamp = 0L;

		init(_elevationUp,_elevationDown,_elevetionMax,_elevtionMin,
				_upMax,_downMax,_upAvg,_downAvg,_speedMin,_speedMax,
				_speedAvg,_length,_durationNetto,_durationBrutto,_heartBeatsMax,
				_heartBeatsMin,_heartBeatsAvg);
	}
	
	
	/**
	 * Sets every field except calories and timestamp, and widens the int heart rates to Double.
	 */
	public void init (double _elevationUp, double _elevationDown, double _elevetionMax, double _elevtionMin,
			double _upMax, double _downMax, double _upAvg, double _downAvg, double _speedMin, double _speedMax,
			double _speedAvg, double _length, int _durationNetto, int _durationBrutto, int _heartBeatsMax,
			int _heartBeatsMin, int _heartBeatsAvg)
	{
		elevationUp = _elevationUp;
		elevationDown = _elevationDown;
		elevationMax = _elevetionMax;
		elevationMin = _elevtionMin;
		upMax = _upMax;
		downMax = _downMax;
		upAvg = _upAvg;
		downAvg = _downAvg;
		speedMin = _speedMin;
		speedMax = _speedMax;
		speedAvg = _speedAvg;
		length = _length;
		durationNetto = _durationNetto;
		durationBrutto = _durationBrutto;
		heartBeatsMax = (double) _heartBeatsMax;
		heartBeatsMin = (double) _heartBeatsMin;
		heartBeatsAvg = (double) _heartBeatsAvg;
	}
	
	// add fitnessdata to the total details
	public void addValues(FitnessData _fd)
	{	
		// Elevation gain and loss, both climb and descent averages, speedAvg, length and both
		// durations are summed, so the avg fields hold sums rather than means after merging. Max
		// fields keep the larger value and min fields keep the smaller one.
		elevationUp = elevationUp + _fd.elevationUp;
		elevationDown = elevationDown + _fd.elevationDown;
		if (elevationMax < _fd.elevationMax)
			elevationMax = _fd.elevationMax;
		if (elevationMin > _fd.elevationMin)
			elevationMin = _fd.elevationMin;
		if (upMax < _fd.upMax)
			upMax = _fd.upMax;
		if (downMax < _fd.downMax)
			downMax = _fd.downMax;
			
		upAvg = upAvg + _fd.upAvg;
		downAvg = downAvg + _fd.downAvg;
		if (speedMin > _fd.speedMin) speedMin = _fd.speedMin;
		if (speedMax < _fd.speedMax) speedMax = _fd.speedMax;
		speedAvg = speedAvg + _fd.speedAvg;
		length = length +_fd.length;
		durationNetto = durationNetto + _fd.durationNetto;
		durationBrutto = durationBrutto + _fd.durationBrutto;
		// Overwritten rather than summed, so after several calls this holds the average of the
		// last set merged.
		heartBeatsAvg = _fd.heartBeatsAvg;
		// Worked example of the next check: the total's heartBeatsMin is 0 and a lap brings 120,
		// so the total becomes 120. A later lap with 0 is skipped, because 0 < 0 is false.
		if (heartBeatsMax < _fd.heartBeatsMax) heartBeatsMax = _fd.heartBeatsMax;
		// 0 stands for no pulse, as in a lap recorded without a heart-rate monitor
		if ((_fd.heartBeatsMin < heartBeatsMin || heartBeatsMin == 0) && 0 < _fd.heartBeatsMin) heartBeatsMin = _fd.heartBeatsMin;
	}
	
	public void convertToApi()
	{
		NumberFormat f1 = NumberFormat.getInstance();
		 f1.setMaximumFractionDigits(2);

		// Only downAvg and upAvg are reset from NaN to 0.0, and the other fields are sent as they
		// are.
		if (Double.isNaN(downAvg))
		{
			downAvg =0.0;
		}
		if (Double.isNaN(upAvg))
		{
			upAvg =0.0;
		}
	}
	
	public void convertFromApi()
	{
		// Example: an elevationUp of 1250000000 becomes 1250.0. Heart rates, calories, durations
		// and timestamp are not scaled, and a second call divides the scaled fields once more.
		elevationUp = elevationUp / 1000000;
		elevationDown = elevationDown / 1000000;
		elevationMax = elevationMax / 1000000;
		elevationMin = elevationMin / 1000000;
		upMax = upMax / 1000000;
		downMax = downMax / 1000000;
		upAvg = upAvg / 1000000;
		downAvg = downAvg / 1000000;
		speedMin = speedMin / 1000000;
		speedMax = speedMax / 1000000;
		speedAvg = speedAvg / 1000000;
		length = length / 1000000;
	}

	
}
