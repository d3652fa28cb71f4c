package com.telmerel.app.widget;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CompassViewTest {

	@Test
	public void averageAngleAcross180() {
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
}
