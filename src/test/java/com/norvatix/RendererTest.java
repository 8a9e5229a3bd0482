/*
 * Tests the renderers behind the AR screens. The channel screen's renderer keeps one POIRenderer
 * per POI, and only a POI of dimension 3 draws a model, which is fetched on first draw and reused
 * once cached. GL is a dynamic proxy that records each call's name, adding the vertex count of
 * glDrawArrays and the remaining floats of glVertexPointer. A further test checks that the
 * DownloadManager queue still runs its tasks one at a time across a pause and start.
 */
package com.norvatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Proxy;
import java.nio.Buffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

import android.content.Context;
import android.location.LocationManager;
import android.view.WindowManagerGlobal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.norvatix.core.ChannelRenderer;
import com.norvatix.core.POIRenderer;
import com.norvatix.data.POI;
import com.norvatix.data.channel.ChannelHandler;
import com.norvatix.data.channel.ChannelManager;
import com.norvatix.util.DownloadManager;

import stubserver.StubServer;

/** Issue 6: the AR views' renderers, and the POI renderer drawing the model that ImageCache reads. */
@RunWith(RobolectricTestRunner.class)
public class RendererTest {

	private StubServer mServer;
	/** GL calls of the last draw, by name; with the corner count drawn and the number of floats pointed at. */
	private final List<String> mGlCalls = new ArrayList<String>();
	/**
	 * Returning 0 or false for int and boolean methods avoids unboxing a null, which would throw.
	 * Void and object methods get null.
	 */
	private final GL10 mGl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
			(proxy, method, args) -> {
				// args[2] is glDrawArrays' count and args[3] is glVertexPointer's buffer, whose
				// remaining() counts the floats from its position onward.
				mGlCalls.add(method.getName() + (method.getName().equals("glDrawArrays") ? " " + args[2]
						: method.getName().equals("glVertexPointer") ? " " + ((Buffer) args[3]).remaining() : ""));
				return method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null;
			});

	@Before
	public void setUp() {
		mServer = StubServer.start();
		TestSupport.setLocation(TestSupport.LAT, TestSupport.LON);
		TestSupport.newProcess();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/** The texts of every window on screen, toasts included. */
	private static String windowTexts() {
		// Each root view is fetched by its name, so windows outside any activity are read too.
		WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
		StringBuilder out = new StringBuilder();
		for (String name : windows.getViewRootNames()) {
			out.append(TestSupport.visibleTexts(windows.getRootView(name)));
		}
		return out.toString();
	}

	private boolean draw(POIRenderer renderer) {
		// Cleared first so mGlCalls holds only this draw's calls; drawn then reports whether the
		// renderer drew anything.
		mGlCalls.clear();
		renderer.draw(mGl, false, 0, false);
		return renderer.drawn;
	}

	@Test
	public void channelArViewWrapsEveryPoiAndDrawsTheModelOfA3dPoi() {
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// With GPS disabled, the AR screen shows its warning as soon as it is created.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		ChannelManager channels = App.getInstance().getChannelManager();
		ChannelHandler handler = channels.channelHandler;
		// The current channel is set directly, without LoadNewChannelTask.
		handler.setCurrentChannel(channels.getChannel("amsterdam_sights").channel);

		OneChannel3DActivity ar = Robolectric.buildActivity(OneChannel3DActivity.class).setup().get();
		// SensorHelper reports the disabled GPS, and the AR view says so.
		assertTrue(windowTexts(), windowTexts().contains("GPS is turned off\n"));
		// Once the POIs are loaded, the renderer array must match the handler's POIs in length.
		assertTrue(TestSupport.waitFor(() -> handler.getPOIs().length > 0
				&& ((ChannelRenderer) ar.mRenderer).poiRenderers.length == handler.getPOIs().length));
		POIRenderer[] renderers = ar.mRenderer.poiRenderers;
		POIRenderer model = null;
		for (int i = 0; i < renderers.length; i++) {
			// Renderers follow the handler's POI order, each wrapping the very same POI object.
			assertSame(handler.getPOIs()[i], renderers[i].mPoi);
			if (renderers[i].mPoi.dimension == 3) {
				model = renderers[i];
			} else {
				// A plain POI is left to ARRenderer's icon.
				assertFalse(draw(renderers[i]));
				assertTrue(mGlCalls.isEmpty());
			}
		}
		assertNotNull(model);

		// The model is not cached yet: drawing asks for it, and it is drawn once it has come.
		POIRenderer downloading = model;
		// Draws return false until the model has arrived, and waitFor repeats the draw until one
		// succeeds.
		assertTrue(TestSupport.waitFor(() -> draw(downloading)));
		// The cube's 12 triangles: 36 corners of three coordinates each
		assertTrue(mGlCalls.toString(), mGlCalls.contains("glVertexPointer 108") && mGlCalls.contains("glDrawArrays 36"));
		assertEquals(5f, model.centerAltitude, 0);

		// New POI data: the 3D POI's new renderer has the cached model at once.
		((ChannelRenderer) ar.mRenderer).dataChanged();
		for (POIRenderer renderer : ar.mRenderer.poiRenderers) {
			// Each renderer draws exactly when its POI is 3D, and a plain one still draws nothing.
			assertEquals(renderer.mPoi.dimension == 3, draw(renderer));
		}
	}

	@Test
	public void spotlightArViewWrapsEveryStoredSpotlight() {
		// Spotlights are stored first for the screen to read. More than one is needed so that the
		// order check means something.
		assertTrue(DataLayerTest.downloadSpotlights() > 0);
		Spotlight3DActivity ar = Robolectric.buildActivity(Spotlight3DActivity.class).setup().get();
		POI[] pois = ar.mPOIsContainer.getPOIs();
		assertTrue(pois.length > 1);
		POIRenderer[] renderers = ar.mRenderer.poiRenderers;
		assertEquals(pois.length, renderers.length);
		for (int i = 0; i < pois.length; i++) {
			assertSame(pois[i], renderers[i].mPoi);
			// None of the spotlight renderers draws.
			assertFalse(draw(renderers[i]));
		}
	}

	@Test
	public void modelDownloadsRunInTurnAcrossAPauseAndResume() throws InterruptedException {
		DownloadManager downloads = DownloadManager.getInstance();
		// firstRunning signals that the first task has started, firstDone holds it running, and
		// secondDone marks the end of the second task.
		CountDownLatch firstRunning = new CountDownLatch(1);
		CountDownLatch firstDone = new CountDownLatch(1);
		CountDownLatch secondDone = new CountDownLatch(1);
		downloads.start();
		downloads.enqueueRunnable(() -> {
			firstRunning.countDown();
			// An interrupt is swallowed, and the task then simply ends.
			try {
				firstDone.await();
			} catch (InterruptedException e) {
			}
		});
		downloads.enqueueRunnable(secondDone::countDown);
		// The pause is issued only once the first task is running, so the second task is still
		// queued.
		assertTrue(firstRunning.await(5, TimeUnit.SECONDS));

		// The AR view pauses and resumes while the first download runs: the second waits its turn.
		downloads.pause();
		downloads.start();
		// A second of waiting shows that start did not run the second task alongside the first.
		assertFalse(secondDone.await(1, TimeUnit.SECONDS));
		firstDone.countDown();
		// Releasing the first task lets the queue go on to the second.
		assertTrue(secondDone.await(5, TimeUnit.SECONDS));
	}
}
