package com.velvadex.android.dal.poi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Points of interest and their types parsed from the service's replies (P5).
 */
@RunWith(RobolectricTestRunner.class)
public class PoiRetrieverTest {

	private static ByteArrayInputStream reply(String json) {
		return new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void pointsOfInterestParsedFromAReply() {
		List<PointOfInterest> pois = new PoiRetriever.PoiServerRequest().parseResponse(reply(
				"{\"poiResponse\":{\"items\":[{\"name\":\"Mount Bonnell\",\"fcode\":\"MT\",\"lat\":30.32,\"lng\":-97.77,\"distance\":1200.5}],\"errors\":[]}}"))
				.getPoiList();
		assertEquals(1, pois.size());
		assertEquals("Mount Bonnell", pois.get(0).getName());
		assertEquals("MT", pois.get(0).getFcode());
		assertEquals(30.32, pois.get(0).getLatitude(), 1e-9);
		assertEquals(-97.77, pois.get(0).getLongitude(), 1e-9);
		assertEquals(1200.5, pois.get(0).getDistance(), 1e-9);

		List<PoiType> types = new PoiTypeRetriever.PoiTypeRequest().parseResponse(reply(
				"{\"poiResponse\":{\"items\":[{\"fcode\":\"PK\",\"name\":\"Peak\"},{\"fcode\":\"HLL\",\"name\":\"Hill\"}]}}"))
				.getPoiTypes();
		assertEquals("Hill", types.get(1).getName());

		PoiRetrieverResponseList broken = new PoiRetriever.PoiServerRequest().parseResponse(reply("{\"poiResponse\":[1"));
		assertNull(broken.getPoiList());
		assertEquals(1, broken.getErrors().size());
	}
}
