package com.welvavex.outdoors.mapviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.android.inapp.PlacesManager;
import com.welvavex.mobile.android.inapp.PurchaseManager;
import com.welvavex.mobile.android.map.WelvavexMapType;
import com.welvavex.outdoors.gpsapp.dao.TripManager;

/**
 * The application's start-up (WelvavexBaseApplication.onCreate and its background thread) runs
 * whole: the platform, the managers and the trip store are set up and the map types are loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class ApplicationStartTest {

	@Test
	public void applicationInitializes() throws Exception {
		MapViewerApplication app = (MapViewerApplication) RuntimeEnvironment.getApplication();
		long deadline = System.currentTimeMillis() + 20000;
		// The initialized flag is per process, so the map types loaded by this start are waited for too.
		while (!(app.isInitialized() && app.getAvailableMapTypes().size() > 0) && System.currentTimeMillis() < deadline) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(50);
		}
		assertTrue("start-up did not finish", app.isInitialized());

		assertTrue(TripManager.getInstance() instanceof SQLiteTripManager);
		assertNotNull(PurchaseManager.getInstance());
		// The state table is read from the app's raw resource.
		assertEquals("CO", PlacesManager.getInstance().getStateCodeByStateName("Colorado"));

		assertEquals(6, app.getAvailableMapTypes().size());
		WelvavexMapType topo = app.getAvailableMapTypes().get(app.getDefaultMapTypeIndex());
		assertEquals('t', topo.getId());
		assertEquals(app.getString(R.string.map_type_topo), topo.getName());
		assertEquals(11, app.getAvailableMapOverlays().size());
		assertEquals(app.getString(R.string.map_layer_land_ownership), app.getMapTypeUserFriendlyName('u'));
	}
}
