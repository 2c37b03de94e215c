/*
 * Tests user authentication against the stub server and checks that production URLs use https.
 * setUp registers an account and puts the same credentials into UserInfo; tearDown stops the
 * server and clears the static endpoint.
 */
package com.velvadex.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velvadex.android.api.ApiRequest.MMFAPIResponse;
import com.velvadex.android.common.MMFApplication;
import com.velvadex.android.server.StubServer;
import com.velvadex.android.storage.UserInfo;

import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MMFAPIUserTest {
	private StubServer server;

	@Before
	public void setUp() {
		server = StubServer.start();
		MMFApplication.apiEndpoint = server.getApiEndpoint();
		server.addAccount("ann", "secret");
		UserInfo.setUserName("ann");
		UserInfo.setPassword("secret");
		UserInfo.setIsLoggedIn(true);
	}

	@After
	public void tearDown() {
		server.stop();
		MMFApplication.apiEndpoint = null;
	}

	@Test
	public void authenticateUser() {
		// A matching password yields Boolean.TRUE and sets UserInfo's authenticated flag.
		assertEquals(Boolean.TRUE, new MMFAPIUser.AuthenticateUser().execute().getData());
		assertTrue(UserInfo.getIsAuthenticated());

		// The password now differs from the server's copy, so the request yields FALSE and the
		// authenticated flag is cleared.
		UserInfo.setPassword("changed elsewhere");
		assertEquals(Boolean.FALSE, new MMFAPIUser.AuthenticateUser().execute().getData());
		assertFalse(UserInfo.getIsAuthenticated());
	}

	@Test
	public void unreachableServerGivesNoAnswer() {
		// A server started and then stopped gives an endpoint nobody answers on.
		StubServer gone = StubServer.start();
		MMFApplication.apiEndpoint = gone.getApiEndpoint();
		gone.stop();
		MMFAPIResponse response = new MMFAPIUser.AuthenticateUser().execute();
		assertNull(response.getData());
		assertNotNull(response.getServerException());
		// A connection failure leaves the data null and the authenticated flag set; only a real
		// rejection clears it.
		assertTrue(UserInfo.getIsAuthenticated());
	}

	@Test
	public void productionUrlsCarryingTheCredentialsAreEncrypted() throws Exception {
		// With no stub endpoint set, the URLs are built on the default base, and each must start
		// with https.
		MMFApplication.apiEndpoint = null;
		assertTrue(MMFAPI.composeUrl("user/", "info", new HashMap<String, String>()).startsWith("https://"));
		assertTrue(MMFAPI.composeUrlByVersion(MMFAPI.VERSION_3, "tracker/", null, "x").startsWith("https://"));
		assertTrue(MMFAPIWebView.getFriendsUrl().startsWith("https://"));
	}
}
