/*
 * Tests that CompassView's angle averaging works across the +/-180 degree seam. Also tests that a
 * view detached and attached again still receives sensor events and turns them into a heading.
 */
package com.telmerel.app.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class CompassViewTest {

	@Test
	public void averageAngleAcross180() {
		// AverageAngle is an inner class, so creating one needs a CompassView instance.
		CompassView.AverageAngle angle = new CompassView(RuntimeEnvironment.getApplication()).new AverageAngle(3);
		assertTrue(Double.isNaN(angle.getAverage()));
		// degrees put -> average in degrees (the sign of 180 is either)
		double[][] steps = {{170, 170}, {-170, 180}, {180, 180}, {-160, -170}};
		for (double[] step : steps) {
			angle.putValue(Math.toRadians(step[0]));
			double average = Math.toDegrees(angle.getAverage());
			assertEquals(step[1], step[1] == 180 ? Math.abs(average) : average, 1e-9);
		}
	}

	@Test
	public void pointsNorthAfterBeingAttachedAgain() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadowOf(sensors).addSensor(accelerometer);
		shadowOf(sensors).addSensor(magnetic);
		FrameLayout root = new FrameLayout(activity);
		activity.setContentView(root);
		CompassView compass = new CompassView(activity);
		root.addView(compass);
		// The view is detached and attached again, so the assertion below checks that it listens
		// after re-attachment, not just after the first attach.
		root.removeView(compass);
		root.addView(compass);
		assertTrue(shadowOf(sensors).hasListener(compass));
		// lying flat with its top edge facing east, so north is to the left
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, 9.81f}).build());
		compass.time = 0; // past the 50 ms pause between readings
		// Only the x part of this field is horizontal, and it points along -x, which gives a
		// heading of 270 degrees.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic, new float[] {-20, 0, -40}).build());
		assertEquals(270, compass.currentDegree, 0);
	}
}
