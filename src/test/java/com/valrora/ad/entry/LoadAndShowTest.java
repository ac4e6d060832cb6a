/*
 * Loads ads through the local AdServer on Wi-Fi and on mobile, then checks the requests sent, the
 * ad view built, the saved image, the stored link, and how show() and start() put the view on
 * screen.
 */
package com.valrora.ad.entry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valrora.ad.activity.ValroraAdActivity;
import com.valrora.ad.util.DownloadUtil;
import com.valrora.ad.util.SharedpreferenceUtil;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LoadAndShowTest extends AdTestBase {

    @Test
    public void loadsListedAdOnWifi() throws Exception {
        serveListedAd(true);
        sdk.loadAd(app, () -> loaded = true);
        await(() -> loaded);

        String list = server.requests.get(0);
        assertTrue(list, list.startsWith("http://sdk.api.adnet.example/ads/do.ashx?type=getall&format=json&mac="));
        // Width and height must be digits and the app name must be non-blank with no spaces,
        // ending the query.
        assertTrue(list, list.matches(".*&from=key&screenwidth=\\d+&screenheight=\\d+&appname=\\S+"));
        assertTrue(requested("/static/img/close.png"));
        ViewGroup view = adView(null);
        // Two children: the decoded ad image at index 0, and a second view whose click, as the
        // last test shows, finishes the activity.
        assertEquals(2, view.getChildCount());
        assertNotNull(((ImageView) view.getChildAt(0)).getDrawable());
        // The image is saved in the SDK folder under the part of its URL after the last slash.
        assertTrue(new File(DownloadUtil.getRootPath(app), "a.png").isFile());
        assertEquals(LINK, new SharedpreferenceUtil(app, "valrora").getUrl());
    }

    @Test
    public void loadsSingleAdOnMobile() throws Exception {
        // Mobile uses the single-ad endpoint, whose reply holds one Info object with a numeric ID
        // instead of the Infos list.
        serve("ads/do", "{\"Info\":{\"ID\":7,\"IMG\":\"http://sdk.api.adnet.example/img/b.png\",\"LINK\":\"" + LINK + "\"}}");
        serve("img/b.png", "image");
        network(ConnectivityManager.TYPE_MOBILE);
        sdk.init("key");
        sdk.loadAd(app, () -> loaded = true);
        await(() -> loaded);

        String one = server.requests.get(0);
        assertTrue(one, one.startsWith("http://sdk.api.adnet.example/ads/do?type=get&format=json&mac="));
        // The single-ad query ends by reporting that the device is not on Wi-Fi.
        assertTrue(one, one.endsWith("&wifi=false"));
        assertEquals(2, adView(null).getChildCount());
        assertEquals(LINK, new SharedpreferenceUtil(app, "valrora").getUrl());
    }

    @Test
    public void showCountsViewAndOpensAdActivity() throws Exception {
        ActivityController<ValroraAdActivity> controller = showAd();

        await(() -> requested("/count/do?type=view&mac="));
        // The view count names the init key and the listed ad's ID, 131.
        assertTrue(server.requests.get(server.requests.size() - 1).endsWith("&from=key&adsid=131"));
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        assertSame(adView(controller.get()), content.getChildAt(0));
        // Turning the screen recreates the activity, which shows the same ad
        ValroraAdActivity turned = controller.recreate().get();
        content = turned.findViewById(android.R.id.content);
        // The new activity holds the same view object, because ValroraAdActivity removes it from
        // its old parent before setContentView.
        assertSame(adView(turned), content.getChildAt(0));
    }

    @Test
    public void startShowsAdInHostActivity() throws Exception {
        serveListedAd(true);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        sdk.start(host, Activity.class);
        host.setContentView(sdk.getContentView(host));

        // start() loads in the background, so the test polls until both children have been added.
        await(() -> adView(host).getChildCount() == 2);
        adView(host).getChildAt(1).performClick();
        assertTrue(host.isFinishing());
    }
}
