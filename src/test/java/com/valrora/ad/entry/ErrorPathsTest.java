/*
 * Drives the SDK into its failure paths and checks two outcomes: a failed load shows a toast
 * without running the load callback, and with no network or before init nothing is requested.
 */
package com.valrora.ad.entry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ErrorPathsTest extends AdTestBase {

    @Test
    public void missingImageShowsToastWithoutCallback() throws Exception {
        // The list names an image that the server lacks, so that download gets a 404.
        serveListedAd(false);
        sdk.loadAd(app, () -> loaded = true);

        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("网络连接失败...", ShadowToast.getTextOfLatestToast());
        assertTrue(requested("/img/a.png"));
        assertFalse(loaded);
    }

    // A reply with no ad in it fails as a lost connection does: the list on Wi-Fi, the single ad on mobile
    @Test
    public void replyWithoutAdShowsToast() throws Exception {
        serve("ads/do.ashx", "{}");
        serve("ads/do", "{}");
        sdk.init("key");
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            // Cleared each round so that the await sees this network type's own toast, not the
            // toast from the round before.
            ShadowToast.reset();
            network(type);
            sdk.loadAd(app, () -> loaded = true);
            await(() -> ShadowToast.getTextOfLatestToast() != null);
        }
        assertFalse(loaded);
    }

    @Test
    public void noNetworkRequestsNothing() throws Exception {
        // With a null active network, getAPNType returns -1.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        sdk.init("key");
        sdk.loadAd(app, () -> loaded = true);

        // Flushes the queued worker tasks first, so an empty request log means no request was
        // made, not just none yet.
        drainWorker();
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void nothingBeforeInit() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        sdk.loadAd(app, () -> loaded = true);
        sdk.show();

        drainWorker();
        assertTrue(server.requests.isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
