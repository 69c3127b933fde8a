// The start of the app here: Robolectric, as the host, starts CompassActivity as a phone's launcher would,
// with the sensors that -Dsensors names, and does the -Dsteps (see README.md).
package com.mellaro.lightcompass;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CompassLauncher {

	@Test
	public void launch() throws Exception {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// Any name containing "mag" or "acc" registers that sensor, and both are registered when
		// the property is absent.
		String names = System.getProperty("sensors", "mag,acc");
		Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		if (names.contains("mag")) {
			shadowOf(sensors).addSensor(magnetic);
		}
		if (names.contains("acc")) {
			shadowOf(sensors).addSensor(accelerometer);
		}
		ActivityController<CompassActivity> controller = Robolectric.buildActivity(CompassActivity.class).setup();
		ImageView face = (ImageView) controller.get().findViewById(R.id.compass_graphics);
		// Prints the resource entry name of the face drawable, or "none" when the image has no
		// drawable.
		System.out.println("face: " + (face.getDrawable() == null ? "none"
				: controller.get().getResources().getResourceEntryName(shadowOf(face.getDrawable()).getCreatedFromResId())));
		System.out.println("start: " + text(controller));
		// Steps are separated by whitespace; an empty property yields a single empty step, which
		// changes nothing and only prints the text again.
		for (String step : System.getProperty("steps", "").trim().split("\\s+")) {
			// A step such as "mag:-22,0,-40" splits on the colon and commas into a sensor name and
			// three values; fewer values throw an index exception and non-numbers throw
			// NumberFormatException.
			String[] parts = step.split("[:,]");
			if (parts[0].equals("acc") || parts[0].equals("mag")) {
				float[] values = {Float.parseFloat(parts[1]), Float.parseFloat(parts[2]), Float.parseFloat(parts[3])};
				shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
						.setSensor(parts[0].equals("acc") ? accelerometer : magnetic).setValues(values).setTimestamp(1).build());
			} else if (step.equals("menu")) {
				shadowOf(controller.get()).clickMenuItem(R.id.action_settings);
			} else if (parts[0].equals("turn")) {
				// "turn:90" becomes rotation 1 and "turn:270" rotation 3; other angles are cut
				// down by integer division, and the activity is rebuilt under the new rotation.
				shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Integer.parseInt(parts[1]) / 90);
				controller.recreate();
			} else if (step.equals("pause")) {
				controller.pause();
			} else if (step.equals("resume")) {
				controller.resume();
			} else if (!step.isEmpty()) {
				// Unrecognised steps stop the run rather than being skipped.
				throw new IllegalArgumentException("unknown step " + step);
			}
			// The text is printed after every step, including pause and resume.
			System.out.println(step + ": " + text(controller));
		}
		// Lets the face's turn end, then draws the screen as a frame at that time would.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		View screen = controller.get().getWindow().getDecorView();
		// The drawing time is set to the clock after idling, so the drawn frame shows the face
		// where its turn has ended.
		ReflectionHelpers.setField(ReflectionHelpers.getField(screen, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		// The path is relative to the working directory, and FileOutputStream throws if the target
		// directory does not exist.
		try (FileOutputStream out = new FileOutputStream("target/compass.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static CharSequence text(ActivityController<CompassActivity> controller) {
		return ((TextView) controller.get().findViewById(R.id.facing_text)).getText();
	}
}
