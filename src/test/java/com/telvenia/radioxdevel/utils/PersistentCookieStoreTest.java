/*
 * Checks that cookies added to a PersistentCookieStore are seen by a later store built on the same
 * application context, without those removed before. It also checks that removeAll leaves nothing
 * for any store created afterwards.
 */
package com.telvenia.radioxdevel.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpCookie;
import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PersistentCookieStoreTest {

    @Test
    public void cookiesOutliveTheStoreButRemovedOnesDoNot() throws Exception {
        URI uri = new URI("http://localhost:8527/api/radio/527/config");
        PersistentCookieStore store = new PersistentCookieStore(RuntimeEnvironment.getApplication());
        HttpCookie session = new HttpCookie("session", "abc");
        session.setPath("/");
        store.add(uri, session);
        HttpCookie gone = new HttpCookie("gone", "x");
        gone.setPath("/");
        store.add(uri, gone);
        store.remove(uri, gone);

        // A new instance can only know the cookies from what the first one persisted; "gone" was
        // removed, so one cookie is expected.
        PersistentCookieStore next = new PersistentCookieStore(RuntimeEnvironment.getApplication());
        assertEquals(1, next.get(uri).size());
        assertEquals("abc", next.get(uri).get(0).getValue());
        next.removeAll();
        // A third instance, built after removeAll, must find no cookies at all.
        assertTrue(new PersistentCookieStore(RuntimeEnvironment.getApplication()).getCookies().isEmpty());
    }
}
