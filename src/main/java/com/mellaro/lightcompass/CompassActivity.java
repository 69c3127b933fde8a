package com.mellaro.lightcompass;

import android.content.Context;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;

public class CompassActivity extends ActionBarActivity implements SensorEventListener {


	private SensorManager mSensorManager; 
	private Sensor mMagnetic, mAccelerometer;		

	private final float[] mMagneticValues = new float[3];
	private final float[] mAccelerometerValues = new float[3];
	private final float[] mRotation = new float[16];
	private final float[] mValues = new float[4];

	private boolean mShowAngle, mSensorFailed;


	private RotateAnimation compassAnimation;
	private ImageView compassGraphic;
	private TextView facingText;
	private float mCurrentAngle = 0;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mShowAngle = false;

		// Check if we had something in mShowAngle on screen rotation
		if (savedInstanceState != null) {
			// Restores the angle/bearing choice saved in onSaveInstanceState.
			mShowAngle = savedInstanceState.getBoolean("mShowAngle");
		}

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);

		setContentView(R.layout.activity_compass);

		// Establish our sensor manager.
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

		// If we fail to get both or either sensor, let our user know to take actions if they care.
		mMagnetic = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		// The accelerometer is only looked up when a magnetometer exists. If either is missing,
		// mSensorFailed is set, and that skips registering, unregistering and reading sensors.
		if (mMagnetic != null) {
			mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		}

		TextView facingText = (TextView) findViewById(R.id.facing_text);
		if ((mMagnetic == null) || (mAccelerometer == null)) {
			// Tell the user we've failed!
			facingText.setText("Magnetometer and/or accelerometer missing!");
			mSensorFailed = true;
		} else {
			mSensorFailed = false;
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_compass, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		boolean handledOnClick = true;
		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {

			// Flip flop updating with angle on/off.
			mShowAngle = !mShowAngle;

		} else {
			handledOnClick = super.onOptionsItemSelected(item);
		}

		return handledOnClick;
	}



	@Override
	protected void onResume() {
		super.onResume();
		if (!mSensorFailed) {
			mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME);
			mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);

			//get views.
			facingText = (TextView) findViewById(R.id.facing_text);
			compassGraphic = (ImageView)findViewById(R.id.compass_graphics);

			//load appropriate image based on "time of day"
			Calendar now = Calendar.getInstance();
			int hours = now.get(Calendar.HOUR_OF_DAY);

			// Hours 7-11 use the morning image and 12-18 the afternoon image, and all others use
			// the dark one. The shadow offset is set to match each image. This is only chosen in
			// onResume.
			if(( hours >= 7) && (hours<12)){
				facingText.setShadowLayer(4.0f, -4.0f, 4.0f, Color.BLACK);	
				compassGraphic.setImageResource(R.drawable.compass_morning2);
			}else if(( hours >= 12 ) && (hours<19)){
				facingText.setShadowLayer(4.0f, 4.0f, 4.0f, Color.BLACK);	
				compassGraphic.setImageResource(R.drawable.compass_afternoon);
			}else{
				facingText.setShadowLayer(4.0f, 0.0f, 2.0f, Color.BLACK);	
				compassGraphic.setImageResource(R.drawable.compass_dark);
			}

		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (!mSensorFailed) {
			// Only unregister when onResume registered this listener.
			mSensorManager.unregisterListener(this);
		}
	}

	// Saves the user selected mode for showing the angle (true shows the angle, false shows bearing).
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState){
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putBoolean("mShowAngle", mShowAngle);
	}

	public void onSensorChanged(SensorEvent event) {

		if (!mSensorFailed) {

			// Keep the latest reading from each sensor.
			if (event.sensor == mMagnetic) {
				// Only x, y and z are kept, copied so the next event cannot change them.
				System.arraycopy(event.values, 0, mMagneticValues, 0, 3);
			}
			if (event.sensor == mAccelerometer) {
				System.arraycopy(event.values, 0, mAccelerometerValues, 0, 3);
			}

			// This runs on every event from either sensor, pairing the new reading with the last
			// stored reading of the other one.
			SensorManager.getRotationMatrix(mRotation, null, mAccelerometerValues, mMagneticValues);

			// Get our current screen rotation.
			Display mDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			final int mScreenOrientation = mDisplay.getRotation();

			// Remap the rotation matrix to match the current screen rotation.
			if (mScreenOrientation != Surface.ROTATION_0) {
				float[] mNewRotation = new float[16];

				switch (mScreenOrientation) {
				case Surface.ROTATION_90:
					SensorManager.remapCoordinateSystem(mRotation, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, mNewRotation); 
					break;
				case Surface.ROTATION_180:
					SensorManager.remapCoordinateSystem(mRotation, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, mNewRotation);
					break;
				case Surface.ROTATION_270:
					SensorManager.remapCoordinateSystem(mRotation, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, mNewRotation);
					break;
				default:
					// Identity remap.
					SensorManager.remapCoordinateSystem(mRotation, SensorManager.AXIS_X, SensorManager.AXIS_Y, mNewRotation);
					break;
				}			
				// Written back so getOrientation below reads the remapped matrix.
				System.arraycopy(mNewRotation, 0, mRotation, 0, 16);
			}

			SensorManager.getOrientation(mRotation, mValues);

			// Azimuth converted from radians to degrees.
			final double mDoubleDegree = mValues[0] * (180 / Math.PI);
			final int mIntDegree = (int)Math.round(mDoubleDegree);

			// Angle that the user may be off from measurable plane zero.
			final int mPitch = (int)Math.round(mValues[1] * (180 / Math.PI));
			final int mRoll = (int)Math.round(mValues[2] * (180 / Math.PI));

			String mString = "";

			// User has fairly close to zero pitch or roll.
			if (Math.abs(mPitch) <= 20 && Math.abs(mRoll) <= 20) {

				// Each compass point covers 22.5 degrees.
				int mEnum = (int) Math.round(mDoubleDegree / 22.5);

				if (!mShowAngle) {

					// Enumerated readings.
					switch (mEnum) {       
					case -8:
					case 8:
						mString = mString + getString(R.string.south);
						break;
					case -7:
						mString = mString + getString(R.string.south_southwest);
						break;    
					case -6:
						mString = mString + getString(R.string.southwest);
						break;          
					case -5:
						mString = mString + getString(R.string.west_southwest);
						break;           
					case -4:
						mString = mString + getString(R.string.west);
						break;            
					case -3:
						mString = mString + getString(R.string.west_northwest);
						break;               
					case -2:
						mString = mString + getString(R.string.northwest);
						break;              
					case -1:
						mString = mString + getString(R.string.north_northwest);
						break;       
					case 0:
						mString = mString + getString(R.string.north);
						break;               
					case 1:
						mString = mString + getString(R.string.north_northeast);
						break;           
					case 2:
						mString = mString + getString(R.string.northeast);
						break;     
					case 3:
						mString = mString + getString(R.string.east_northeast);
						break;       
					case 4:
						mString = mString + getString(R.string.east);
						break;          
					case 5:
						mString = mString + getString(R.string.east_southeast);
						break;  
					case 6:
						mString = mString + getString(R.string.southeast);
						break;        
					case 7:
						mString = mString + getString(R.string.south_southeast);
						break;       
					default:
						mString = mString + "UNKNOWN";
					}
				} else {
					// Azimuth angle readings.
					if (mIntDegree < 0) {
						/* Neg numbers. */
						mString = Integer.toString(-mIntDegree) + "\u00b0 \u21ba from North";
					} else {
						/* Positive numbers. */
						mString = Integer.toString(mIntDegree) + "\u00b0 \u21bb from North";
					}
				}

				// A new rotation starts only if none exists, the last one has ended, or the target
				// is within 90 degrees of the current angle. Bigger jumps, such as crossing
				// between +180 and -180, wait for the running animation to finish. That avoids a
				// sudden jump in the middle of an animation.
				if ((compassAnimation == null) || (compassAnimation.hasEnded()) || (Math.abs(-mDoubleDegree - mCurrentAngle) < 90)) {

					// Starts a full turn away, at the same look, when the target lies over 180 degrees
					// off, so the graphic takes the short way across south.
					if (-mDoubleDegree - mCurrentAngle > 180) {
						mCurrentAngle += 360;
					} else if (-mDoubleDegree - mCurrentAngle < -180) {
						mCurrentAngle -= 360;
					}

					// The graphic turns by the negative azimuth about its centre, so its north
					// keeps pointing to magnetic north.
					compassAnimation = new RotateAnimation(mCurrentAngle, (float)-mDoubleDegree, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

					// Linear interpolation for the most accurate rotation.
					compassAnimation.setInterpolator(new LinearInterpolator());
					compassAnimation.setDuration(1500);
					// Keeps the final rotation after the animation ends. The next animation starts
					// from mCurrentAngle, which must match it.
					compassAnimation.setFillAfter(true);
					compassGraphic = (ImageView)findViewById(R.id.compass_graphics);
					compassGraphic.startAnimation(compassAnimation);

					// Stored so the next animation starts where this one ends.
					mCurrentAngle = (float)-mDoubleDegree;
				}

			} else {
				mString = "Tilted";
			}

			facingText = (TextView) findViewById(R.id.facing_text);
			facingText.setText(mString);

		}
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// Nothing.
	}	    

}
