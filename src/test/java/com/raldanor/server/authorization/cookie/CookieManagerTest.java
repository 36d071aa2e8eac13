/*
 * Follows CookieManager's remember-me cookie through one user's life. A dynamic proxy stands in
 * for the HttpServletResponse: it records added cookies and fails on any other call. The cookie
 * value has two dot-separated parts. The first is a key into CookieManager's table, whose entry
 * holds the user name and a series id. The second is an MD5 digest of the user name, series id and
 * agent joined by dots. Renewing retires the old key, sends a cookie with max age 0 and issues a
 * new key in the same series. Deleting sends an empty cookie with max age 0. The series is removed
 * at the end so the static table keeps nothing from this test.
 */
package com.raldanor.server.authorization.cookie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.raldanor.common.User;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

/**
 * The remember-me cookie: made for a user, read back, renewed and deleted.
 */
public class CookieManagerTest {

    private final List<Cookie> cookies = new ArrayList<Cookie>();

    private final HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) -> {
                if ("addCookie".equals(method.getName())) {
                    // addCookie is void, so the proxy's return value is ignored; any other
                    // response method throws, which shows CookieManager used no other.
                    return cookies.add((Cookie) args[0]);
                }
                throw new UnsupportedOperationException(method.getName());
            });

    private Cookie last() {
        // The most recently added cookie; this fails if none was added.
        return cookies.get(cookies.size() - 1);
    }

    @Test
    public void aCookieIsMadeReadRenewedAndDeleted() throws Exception {
        final User alice = new User("alice");
        CookieManager.createCookie(alice, "agent/1", response);
        final Cookie cookie = last();
        assertEquals(CookieManager.COOKIE_LOGIN_NAME, cookie.getName());
        final String[] value = cookie.getValue().split("\\.");
        final CookieManager.CookieTableValue entry = CookieManager.getCookieTableValue(value[0]);
        assertEquals("alice", entry.getUsername());
        assertFalse(entry.isExpired());
        // without EF_LOGIN_COOKIE it is a session cookie, good past its first second
        Thread.sleep(1000);
        assertFalse(entry.isExpired());
        // The digest input is the user name, the series id and the agent joined with dots, so the
        // second part can be recomputed from the table entry.
        assertEquals(CookieManager.digestMD5("alice." + entry.getSerieID() + ".agent/1"), value[1]);

        CookieManager.renewCookie(value[0], alice, "agent/1", response);
        // The old key is removed from the table, so it cannot be used to renew or log in again.
        assertNull(CookieManager.getCookieTableValue(value[0]));
        // Renewing adds two cookies: the expiring one at index 1 and then the new one, which is
        // why last() below is the renewed value.
        assertEquals(0, cookies.get(1).getMaxAge());
        final String renewed = last().getValue().split("\\.")[0];
        assertNotEquals(value[0], renewed);
        final CookieManager.CookieTableValue next = CookieManager.getCookieTableValue(renewed);
        assertEquals("alice", next.getUsername());
        // The series id is kept across renewals; only the key changes.
        assertEquals(entry.getSerieID(), next.getSerieID());

        CookieManager.deleteCookie(response);
        assertEquals(CookieManager.COOKIE_LOGIN_NAME, last().getName());
        assertEquals(0, last().getMaxAge());
        assertEquals("", last().getValue());
        CookieManager.removeUsernameSerieID("alice");
    }
}
