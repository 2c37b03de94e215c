/*
 * Feeds literal JSON and XML replies to MMFAPI's parsers and checks the status, error list and
 * output tree they produce. The same leading argument 0 is passed to every parse call.
 */
package com.velvadex.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules by which MMFAPI's parsers turn replies into MethodResult and OutputNode trees.
 */
@RunWith(RobolectricTestRunner.class)
public class MethodResultTest {

	/**
	 * The parsers read streams, so each test reply string is wrapped as UTF-8 bytes.
	 */
	private static InputStream body(String s) {
		return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void jsonStatusAndErrors() throws Exception {
		// a missing status (mobile replies) is no failure
		MethodResult r = MMFAPI.parseJson(0, body("{\"output\":{\"n\":2}}"), null);
		assertFalse(r.hasFailed());
		assertTrue(r.getErrors().isEmpty());
		assertEquals("2", r.getOutput().find("n").getValue());

		// With RESULT_TAG the reply is read inside its result object; status 0 marks a failure,
		// and the errors keep their order.
		r = MMFAPI.parseJson(0, body("{\"result\":{\"output\":{},\"status\":0,\"errors\":[\"Invalid User\",\"Try again\"]}}"), MMFAPI.RESULT_TAG);
		assertTrue(r.hasFailed());
		assertEquals(Arrays.asList("Invalid User", "Try again"), r.getErrors());

		// a failed status without error texts still yields one, so getErrors().get(0) is safe
		r = MMFAPI.parseJson(0, body("{\"result\":{\"status\":0}}"), MMFAPI.RESULT_TAG);
		assertTrue(r.hasFailed());
		assertEquals(1, r.getErrors().size());

		// When a result tag is asked for but the reply has none, the result fails with this fixed
		// message.
		r = MMFAPI.parseJson(0, body("{\"output\":{}}"), MMFAPI.RESULT_TAG);
		assertTrue(r.hasFailed());
		assertEquals("No result tag in response.", r.getErrors().get(0));
	}

	@Test
	public void xmlReply() throws Exception {
		// The text " R7 " is trimmed, and the status inside the nested route element does not
		// replace the top-level status 1.
		MethodResult r = MMFAPI.parseXml(0, body("<result><output><route_key> R7 </route_key>"
				+ "<route><status>draft</status></route></output><status>1</status><errors/></result>"));
		assertFalse(r.hasFailed());
		assertEquals("R7", r.getOutput().find("route_key").getValue());

		// Each error element inside errors becomes one entry in the error list.
		r = MMFAPI.parseXml(0, body("<result><output/><status>0</status><errors><error>Bad name</error></errors></result>"));
		assertTrue(r.hasFailed());
		assertEquals(Arrays.asList("Bad name"), r.getErrors());
	}

	@Test
	public void findLooksAtDirectChildrenOnly() throws Exception {
		OutputNode root = MMFAPI.parseJson(0, body("{\"output\":{\"route\":{\"id\":7,\"name\":\"\"},\"list\":[1,2]}}"), null).getOutput();
		// id sits under route, not directly under the root, so find returns an empty node with a
		// null value and no children.
		OutputNode missing = root.find("id");
		assertNull(missing.getValue());
		assertEquals(0, missing.getChildrenCount());
		// find on an empty node gives another empty node, so a chain of find calls can end in
		// getValue without a null check.
		assertNull(missing.find("x").getValue());
		assertEquals("7", root.find("route").find("id").getValue());
		// empty strings are dropped
		assertNull(root.find("route").find("name").getValue());
		// A JSON array becomes child nodes in order, and its numbers are read as strings.
		assertEquals("2", root.find("list").getChildren().get(1).getValue());
	}
}
