/*
 * Robolectric tests drive CompassActivity with shadow magnetic and accelerometer sensors and read
 * back its text, face image and face rotation. Each test first calls start, which registers the
 * chosen sensors and only then builds the activity; facing and tilted send one reading per sensor
 * through the shadow sensor manager and return the text that results. The controller field holds
 * the activity under test and is shared by every helper. atHour changes the JVM-wide default time
 * zone, which restoreZone puts back after each test.
 */
package com.mellaro.lightcompass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CompassActivityTest {

	private final TimeZone zone = TimeZone.getDefault();
	private final SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	private Sensor magnetic, accelerometer;
	private ActivityController<CompassActivity> controller;

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	/**
	 * Sensors must be added before setup, because setup runs the activity's lifecycle up to
	 * resume, when the test expects it to look them up; a null field means that sensor was never
	 * registered.
	 */
	private CompassActivity start(boolean withMagnetic, boolean withAccelerometer) {
		magnetic = withMagnetic ? add(Sensor.TYPE_MAGNETIC_FIELD) : null;
		accelerometer = withAccelerometer ? add(Sensor.TYPE_ACCELEROMETER) : null;
		controller = Robolectric.buildActivity(CompassActivity.class).setup();
		return controller.get();
	}

	private Sensor add(int type) {
		Sensor sensor = ShadowSensor.newInstance(type);
		shadowOf(sensors).addSensor(sensor);
		return sensor;
	}

	// Sets the default time zone so that the local time is half past the given hour.
	private static void atHour(int hour) {
		// The current minute of the UTC day is subtracted from the wanted local minute to give the
		// zone offset. For example, at 13:10 UTC (790) and hour 7, 450 - 790 = -340 minutes, a
		// zone at UTC-5:40 where it is 7:30. Aiming at half past leaves half an hour before the
		// local hour changes.
		long minutes = (hour * 60 + 30) - System.currentTimeMillis() / 60000 % 1440;
		TimeZone.setDefault(new SimpleTimeZone((int) minutes * 60000, "test"));
	}

	private void send(Sensor sensor, double x, double y, double z) {
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensor).setValues(new float[] {(float) x, (float) y, (float) z}).setTimestamp(1).build());
	}

	// A phone lying flat, its top turned the given degrees clockwise from magnetic north.
	private String facing(double degrees) {
		double a = Math.toRadians(degrees);
		send(accelerometer, 0, 0, 9.81);
		// A 22-unit horizontal field with a -40 vertical part; at 90 degrees this gives (-22, 0,
		// -40), so north lies along the phone's -x side, to its left.
		send(magnetic, -22 * Math.sin(a), 22 * Math.cos(a), -40);
		return text();
	}

	// A phone tilted by the given degrees about its x axis (pitch) or its y axis (roll), top to a level field.
	private String tilted(double pitch, double roll) {
		double p = Math.toRadians(pitch), r = Math.toRadians(roll);
		send(magnetic, 0, 22, 0);
		// Gravity of 9.81 split over the axes: pitch moves it into y, roll into x, and the rest
		// stays on z.
		send(accelerometer, 9.81 * Math.sin(r), 9.81 * Math.sin(p), 9.81 * Math.cos(p) * Math.cos(r));
		return text();
	}

	private String text() {
		return ((TextView) controller.get().findViewById(R.id.facing_text)).getText().toString();
	}

	@Test
	public void opensWithTheMenuAndTheFaceForTheHour() {
		// Each row is hour, expected face drawable and expected horizontal text shadow offset,
		// chosen on both sides of the 7, 12 and 19 o'clock changes.
		int[][] faces = {{6, R.drawable.compass_dark, 0}, {7, R.drawable.compass_morning2, -4}, {11, R.drawable.compass_morning2, -4},
				{12, R.drawable.compass_afternoon, 4}, {18, R.drawable.compass_afternoon, 4}, {19, R.drawable.compass_dark, 0}};
		CompassActivity activity = start(true, true);
		assertNotNull(activity.getSupportActionBar());
		android.support.v7.widget.Toolbar bar = (android.support.v7.widget.Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
		assertNotNull(bar.getMenu().findItem(R.id.action_settings));
		for (int[] face : faces) {
			atHour(face[0]);
			// After the zone changes, the pause and resume give the activity its chance to pick
			// the face again before the check.
			controller.pause().resume();
			ImageView image = (ImageView) activity.findViewById(R.id.compass_graphics);
			assertEquals("hour " + face[0], face[1], shadowOf(image.getDrawable()).getCreatedFromResId());
			assertEquals(face[2], ((TextView) activity.findViewById(R.id.facing_text)).getShadowDx(), 0);
		}
	}

	@Test
	public void showsTheCompassPointAndTurnsTheFace() {
		String[] points = {"North", "North-northeast", "Northeast", "East-northeast", "East", "East-southeast", "Southeast", "South-southeast",
				"South", "South-southwest", "Southwest", "West-southwest", "West", "West-northwest", "Northwest", "North-northwest"};
		start(true, true);
		for (int i = 0; i < 16; i++) {
			// The 16 points are 22.5 degrees apart, so i * 22.5 lands on each point's centre.
			assertEquals(points[i], facing(i * 22.5));
		}
		facing(90);
		RotateAnimation turn = (RotateAnimation) controller.get().findViewById(R.id.compass_graphics).getAnimation();
		// Facing 90 degrees, the face is expected to turn the other way, to -90, within half a
		// degree.
		assertEquals(-90, (float) ReflectionHelpers.getField(turn, "mToDegrees"), 0.5);
		facing(179);
		turn = (RotateAnimation) controller.get().findViewById(R.id.compass_graphics).getAnimation();
		// Two frames, as drawing gives them, end the turn; then the field alone turns across south.
		turn.getTransformation(0, new Transformation());
		turn.getTransformation(1500, new Transformation());
		// Heading -179, only 2 degrees past the earlier 179; the accelerometer keeps its last
		// reading from facing.
		send(magnetic, -22 * Math.sin(Math.toRadians(-179)), 22 * Math.cos(Math.toRadians(-179)), -40);
		turn = (RotateAnimation) controller.get().findViewById(R.id.compass_graphics).getAnimation();
		// The new turn must cover 2 degrees across south, not the 358 of going the long way round.
		assertEquals(2, (float) ReflectionHelpers.getField(turn, "mFromDegrees") - (float) ReflectionHelpers.getField(turn, "mToDegrees"), 0.5);
	}

	@Test
	public void roundsToTheNearestPointAndSouthAtBothEnds() {
		start(true, true);
		// The boundary between North and North-northeast lies at 11.25 degrees, half of 22.5.
		assertEquals("North", facing(11));
		assertEquals("North-northeast", facing(12));
		assertEquals("South", facing(170));
		// -170 is 190 degrees, so both ends of the ±180 wrap fall in South's band from 168.75 to
		// 191.25.
		assertEquals("South", facing(-170));
	}

	@Test
	public void menuFlipsBetweenPointAndAngle() {
		start(true, true);
		shadowOf(controller.get()).clickMenuItem(R.id.action_settings);
		// In angle mode a positive heading gets the clockwise arrow and a negative one shows its
		// size with the anticlockwise arrow.
		assertEquals("90\u00b0 \u21bb from North", facing(90));
		assertEquals("45\u00b0 \u21ba from North", facing(-45));
		shadowOf(controller.get()).clickMenuItem(R.id.action_settings);
		assertEquals("Northwest", facing(-45));
	}

	@Test
	public void saysTiltedPastTwentyDegreesOfPitchOrRoll() {
		start(true, true);
		// 20 degrees still counts as level and 21 does not, for pitch and for roll alike.
		assertEquals("North", tilted(20, 0));
		assertEquals("Tilted", tilted(21, 0));
		assertEquals("North", tilted(0, -20));
		assertEquals("Tilted", tilted(0, -21));
	}

	@Test
	public void tellsOfEachMissingSensorAndListensToNone() {
		for (boolean withMagnetic : new boolean[] {true, false}) {
			// Clears the sensors registered in the previous round, so each round has just one of
			// the two.
			ShadowSensorManager.reset();
			start(withMagnetic, !withMagnetic);
			assertEquals("Magnetometer and/or accelerometer missing!", text());
			// The activity itself is the listener checked, and with a sensor missing it must not
			// be registered.
			assertFalse(shadowOf(sensors).hasListener(controller.get()));
		}
	}

	@Test
	public void remapsReadingsForTheTurnedDisplay() {
		start(true, true);
		String[] expected = {"East", "South", "West"};
		int[] rotations = {Surface.ROTATION_90, Surface.ROTATION_180, Surface.ROTATION_270};
		for (int i = 0; i < 3; i++) {
			shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(rotations[i]);
			// The phone's top points north, but each display rotation is expected to change the
			// reported point, 90 degrees at a time.
			assertEquals(expected[i], facing(0));
		}
	}

	@Test
	public void keepsTheDisplayModeAcrossRecreation() {
		start(true, true);
		shadowOf(controller.get()).clickMenuItem(R.id.action_settings);
		// The display mode chosen by the menu must survive the activity being destroyed and built
		// again.
		controller.recreate();
		assertEquals("90\u00b0 \u21bb from North", facing(90));
	}

	@Test
	public void stopsListeningWhenPausedAndListensAgainOnResume() {
		start(true, true);
		controller.pause();
		assertFalse(shadowOf(sensors).hasListener(controller.get()));
		controller.resume();
		assertTrue(shadowOf(sensors).hasListener(controller.get(), magnetic));
		assertTrue(shadowOf(sensors).hasListener(controller.get(), accelerometer));
	}
}
