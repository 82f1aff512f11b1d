/*
 * Turns accelerometer and magnetometer readings into a smoothed heading and applies it to a
 * compass view, a needle and the map rotation. onSensorChanged waits until both sensors have
 * reported, derives the azimuth with the platform rotation-matrix helpers, smooths it via
 * smoothCompass, then rotates the map according to the orientation mode. The needle and route
 * rotation stay idle while the target bearing is NaN.
 */
package com.zalledor.upmove.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.zalledor.upmove.listener.NavigationListener;
import com.zalledor.upmove.views.Compass;
import com.zalledor.upmove.views.CompassNeedle;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class CompassManager implements SensorEventListener, NavigationListener {
	
	private MapView mMapView;
	private Compass mCompass;
	private CompassNeedle mCompassNeedle;
	/**
	 * These hold references to the latest event.values; each is null until its sensor first
	 * reports, and nothing is computed before both are set.
	 */
	float[] mGravity;
	float[] mGeomagnetic;
	float mAzimuth;
	private float mTargetBearing = Float.NaN;
	private int mOrientationMode = MAP_ORIENTATION_NORTH;
	
	public static final int MAP_ORIENTATION_NORTH = 1001;
	public static final int MAP_ORIENTATION_DIRECTION = 1002;
	public static final int MAP_ORIENTATION_ROUTE = 1003;
	
	
	//thresholds for the compass averaging 
	private static final float smoothThreshold = 30.0f;
	private static final float smoothMinThreshold = 1.5f;
	private static final float smoothFactorCompass = 0.5f;

	public CompassManager(MapView _mapView, Compass _compass, CompassNeedle _compassNeedle) {
		mMapView = _mapView;
		mCompass = _compass;
		mCompassNeedle = _compassNeedle;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		//acquire data and orientation information
        
		 if ( event.sensor.getType() == Sensor.TYPE_ACCELEROMETER )
		      mGravity = event.values;
		 if ( event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD )
		      mGeomagnetic = event.values;
        
		 if ( mGravity != null && mGeomagnetic != null ) {
			 
		      float R[] = new float[9];
		      float I[] = new float[9];
		      boolean success = SensorManager.getRotationMatrix (R, I, mGravity, mGeomagnetic);
		      if (success) {
		        float orientation[] = new float[3];
		        SensorManager.getOrientation(R, orientation);
		        
		        if (Float.isNaN(mAzimuth)) {
		        	mAzimuth = orientation[0];
		        } else {
		        	// getOrientation yields radians in -pi..pi, so the value is converted to
		        	// degrees before smoothing.
		        	smoothCompass((float)(orientation[0]*180.0f/Math.PI));
		        } 
		        
		        System.out.println("azimuth: "+mAzimuth);
		        
		        if (!Float.isNaN(mAzimuth) && mCompass != null) {
					mCompass.setAzimuth(mAzimuth);
					if (mOrientationMode == MAP_ORIENTATION_DIRECTION) {
						// Rotates the map against the heading; the cast truncates, so a heading of
						// 47.8 gives -47.
						mMapView.setMapOrientation((int) -mAzimuth);
						
					} else {
						mMapView.setMapOrientation(0);
					}
		        }
		        
		        //point the needle at the target bearing
		        if (!Float.isNaN(mTargetBearing) && mCompassNeedle != null) {
					mCompassNeedle.setAzimuth(-mAzimuth + mTargetBearing);
					if (mOrientationMode == MAP_ORIENTATION_ROUTE) {
						// Overrides the 0 set above when in route mode; a bearing of 30 gives 180
						// - 30 = 150.
						mMapView.setMapOrientation(180 + (int) -mTargetBearing);
					} 
				}
		      }
		 }
	}
	
	
	private void smoothCompass(float _newValue) {
		
		final float delta = Math.abs(_newValue - mAzimuth);
		
		if (delta < 180) {
			// Jumps over 30 degrees are taken at once; smaller ones move halfway, e.g. going from
			// 10 to 20 gives 15.
			if (delta > smoothThreshold) {
				mAzimuth = _newValue;
			} else {
				//recalculate azimuth value				
				mAzimuth += (_newValue - mAzimuth) * smoothFactorCompass;
			}
		} else {
			// Across the -180/180 seam the real gap is 360 - delta; 170 and -170 give delta 340, a
			// gap of 20, which is smoothed.
			if ((360 -  delta) > smoothThreshold) {
				mAzimuth = _newValue;
			} else {
				
				//recalculate azimuth value
				if (mAzimuth > _newValue) {					
					// Steps forward through the seam: (170 + 20*0.5 + 360) % 360 = 180, keeping
					// the result in 0..360.
					mAzimuth = (mAzimuth  + (((360 + _newValue - mAzimuth) % 360) * smoothFactorCompass) + 360) % 360;				    				
				} else {
					mAzimuth = (mAzimuth  - (((360 - _newValue + mAzimuth) % 360) * smoothFactorCompass) + 360) % 360;
				}
			}			
		}		
	}

	@Override
	public void onTargetUpdate(GeoPoint _geoPoint) {
		//TODO: Implement
        
		
	}
	
	
	//SETTER
	
	
	public void setMapOrientationMode(int _orientationMode) {
		mOrientationMode = _orientationMode;
	}
	
	public void setCompass(Compass _compass) {
		this.mCompass = _compass;
	}
	
	public void setCompassNeedle(CompassNeedle _compassNeedle) {
		this.mCompassNeedle = _compassNeedle;
	}

}
