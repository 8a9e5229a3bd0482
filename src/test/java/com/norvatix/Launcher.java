/*
 * Can run as a program as well as a JUnit test: main runs the start test through JUnitCore and
 * exits with 0 on success, 1 otherwise. start builds Main from a launcher intent, launches the
 * activity that Main started, prints its class and visible texts, and writes the drawn decor view
 * as a PNG. The finally block stops StubServer even when an assert or the write fails.
 */
package com.norvatix;

import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/**
 * The start: runs the app in Robolectric as a phone launches it, with the server replacement up and
 * the device at the data's place, follows the activity that Main starts, prints that screen and saves
 * it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	public static void main(String[] args) {
		System.exit(JUnitCore.runClasses(Launcher.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws IOException {
		StubServer server = StubServer.start();
		try {
			// The platform runs the AsyncTasks of an app that targets SDK 12 or lower in parallel.
			AsyncTask.setDefaultExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			TestSupport.allowEmbeddedActivities();
			TestSupport.setLocation(TestSupport.LAT, TestSupport.LON);
			Activity main = Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_MAIN)).setup().get();
			Intent next = TestSupport.nextStarted(main);
			assertNotNull("Main started no activity", next);
			Activity screen = TestSupport.launch(next);
			View decor = screen.getWindow().getDecorView();
			System.out.println("Screen: " + screen.getClass().getName());
			System.out.print(TestSupport.visibleTexts(decor));
			// Math.max keeps the size at 1 or more, because createBitmap rejects a zero width or
			// height when the decor view was not laid out.
			Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			// The relative path resolves against the working directory, and the target directory
			// must already exist or FileOutputStream throws.
			File png = new File("target/screen.png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				// PNG is lossless, so the quality argument has no effect here.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Saved " + png.getPath());
		} finally {
			server.stop();
		}
	}
}
