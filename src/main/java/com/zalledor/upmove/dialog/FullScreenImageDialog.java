/*
 * Full-screen dialog that loads an image from a URL with Picasso, drawn rotated by 90 degrees, and
 * closes when the image is tapped. It also listens to the orientation sensor and reloads the image
 * at 270 or 90 degrees when the first sensor value crosses 180. m_rotation records which of the
 * two rotations is showing, so the image reloads only when the value crosses 180, not on every
 * reading. Listening begins in the constructor and again in onStart, and it ends in onStop.
 */
package com.zalledor.upmove.dialog;

import android.app.Dialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.zalledor.upmove.R;
import com.squareup.picasso.Picasso;

import org.osmdroid.SensorEventListenerProxy;

public final class FullScreenImageDialog extends Dialog implements View.OnClickListener, SensorEventListener {
	
	private ImageView mImage = null;
	private final SensorManager mSensorManager;
	private String mImageUrl = null;
	/**
	 * Public field, so code outside the dialog can reach the proxy and start or stop it.
	 */
	public SensorEventListenerProxy mSensorListener = null;
	private boolean m_rotation = false;

	public FullScreenImageDialog(final Context _context, final String _imgUrl) {
        super(_context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dia_fullscreen_image);
        
        mImage = (ImageView)findViewById(R.id.dia_fsimage);
        mImage.setOnClickListener(this);
        
        mSensorManager = (SensorManager) _context
				.getSystemService(Context.SENSOR_SERVICE);

		mSensorListener = new SensorEventListenerProxy(mSensorManager);
		mSensorListener.startListening(this, Sensor.TYPE_ORIENTATION,
				SensorManager.SENSOR_DELAY_UI);
        
        mImageUrl = _imgUrl;
        Picasso.with(_context)
        	.load(mImageUrl).rotate(90).into(mImage);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Starts again on every start because onStop stops the proxy whenever the dialog leaves
		// the screen.
		mSensorListener.startListening(this, Sensor.TYPE_ORIENTATION, SensorManager.SENSOR_DELAY_UI);
	}

	@Override
	protected void onStop() {
		super.onStop();
		mSensorListener.stopListening();
	}

	@Override
	public void onClick(View _v) {
		if(_v == mImage) {
			this.dismiss();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if(event.sensor.getType() == Sensor.TYPE_ORIENTATION) {	
			// Returns early when the event has no values array, before values[0] is read.
			if(event.values == null) {
				return;
			}
			float orientation = event.values[0];
			// Example: a reading of 200 while showing 90 degrees reloads at 270 and sets the flag;
			// 210 then does nothing; 170 reloads at 90. A reading of exactly 180 matches neither
			// branch.
			if (orientation > 180 && !m_rotation) {
				System.out.println("270");
				Picasso.with(getContext())
					.load(mImageUrl).rotate(270).into(mImage);
				m_rotation = true;
			} else {
				if (orientation < 180
						&& m_rotation) {
					System.out.println("90");
					Picasso.with(getContext())
						.load(mImageUrl).rotate(90).into(mImage);
					m_rotation = false;
				}
			}
		}
	}


}
