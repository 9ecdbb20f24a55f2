package com.elvatix.qexpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;

import org.junit.Test;

public class StartTest extends AppTest {

	@Test
	public void startShowsNearbyCouriersAndTheUsersInfoWindow() throws Exception {
		MainActivity main = start(MainActivity.class, null);
		final AMap map = ((MapView) main.findViewById(R.id.map)).getMap();
		waitFor(() -> map.getMapScreenMarkers().size() > 1);
		// the user's marker and the five seeded couriers within 5 km
		assertEquals(6, map.getMapScreenMarkers().size());
		assertTrue(map.getMapScreenMarkers().get(0).isInfoWindowShown());
	}
}
