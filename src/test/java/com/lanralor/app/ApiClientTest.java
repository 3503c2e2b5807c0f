/*
 * Checks how the API client reports results through the Harness call helper: server errors keep
 * their HTTP status, code and message, and a stopped backend gives status 0 with a null code. It
 * also expects a stale access token to be refreshed once, with both tokens rotated and the call
 * retried.
 */
package com.lanralor.app;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;

/** The API client against the backend stand-in: answers, error codes, no connection, token refresh. */
public class ApiClientTest extends Harness {
    @Test public void answersErrorsAndLostConnection() throws Exception {
        assertEquals(401, call("GET", "me/index.php", null).getInt("error_status"));
        int me = signInAnna();
        assertEquals(me, call("GET", "me/index.php", null).getJSONObject("user").getInt("id"));
        JSONObject missing = call("GET", "profiles/show.php?id=4", null);
        assertEquals(404, missing.getInt("error_status"));
        assertEquals("user_not_found", missing.getString("code"));
        assertEquals("Пользователь не найден.", missing.getString("error"));
        // With the server gone the callback still gets onError, here with status 0 instead of an
        // HTTP code.
        backend.stop();
        JSONObject offline = call("GET", "me/index.php", null);
        assertEquals(0, offline.getInt("error_status"));
        assertTrue(offline.isNull("code"));
    }

    @Test public void expiredAccessTokenIsRefreshedOnceAndTheCallRepeated() throws Exception {
        int me = signInAnna();
        String refresh = api().tokens().refresh();
        api().tokens().save(new JSONObject().put("access_token", "stale").put("refresh_token", refresh));
        assertEquals(me, call("GET", "me/index.php", null).getJSONObject("user").getInt("id"));
        assertNotEquals("stale", api().tokens().access());
        assertNotEquals(refresh, api().tokens().refresh());
        // The old refresh token was already spent by the rotation above, so this time the refresh
        // itself fails and the caller sees 401.
        api().tokens().save(new JSONObject().put("access_token", "stale").put("refresh_token", refresh));
        assertEquals(401, call("GET", "me/index.php", null).getInt("error_status"));
    }
}
