package com.telmerel.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import backend.BackendServer;

/**
 * The start: runs the app on the Robolectric device as Android would start it from the launcher,
 * with the backend stand-in, Wi-Fi, a location and the billing stand-in, then writes the screen to
 * target/start.png and prints its texts. Not part of the test run: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		BackendServer backend = TestDevice.startBackend();
		try {
			TestDevice.setUp();
			Intent launch = TestDevice.context().getPackageManager().getLaunchIntentForPackage(TestDevice.context().getPackageName());
			Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
			Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
			TestDevice.idle(1000);

			View screen = activity.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			File png = new File("target/start.png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Started " + launcher.getName() + " from " + backend.baseUrl() + "; screen written to " + png.getAbsolutePath());
			// The texts of the topmost screen in the activity's container.
			ViewGroup container = (ViewGroup) activity.findViewById(R.id.container);
			for (String text : TestDevice.texts(container.getChildAt(container.getChildCount() - 1))) {
				System.out.println("  " + text);
			}
		} finally {
			backend.stop();
		}
	}
}
