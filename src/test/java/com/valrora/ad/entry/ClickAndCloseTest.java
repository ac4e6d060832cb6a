package com.valrora.ad.entry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.valrora.ad.activity.ValroraAdActivity;
import com.valrora.ad.service.GameDownloadService;
import com.valrora.ad.service.SmallGameDownloadService;
import com.valrora.ad.util.DownloadUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

public class ClickAndCloseTest extends AdTestBase {

    private File apk() {
        // LINK ends in "gamename=game", which gives this name.
        return new File(DownloadUtil.getRootPath(app), "game.apk");
    }

    @Test
    public void clickCountsAndInstallsGame() throws Exception {
        // Without mounted external storage, a click only finishes the activity (see the last
        // test).
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // LINK's path is /d, and the server ignores the query.
        serve("d", "apk bytes");
        ValroraAdActivity activity = showAd().get();

        // Child 0 is the ad image, and child 1 is the close button.
        adView(activity).getChildAt(0).performClick();
        assertTrue(activity.isFinishing());
        await(() -> requested("/count/do?type=click&mac="));
        // The adsid is the listed ad's ID 131. The from value is the key given to init.
        assertTrue(server.requests.get(server.requests.size() - 1).endsWith("&from=key&adsid=131"));
        runStartedService(GameDownloadService.class);
        assertEquals("apk bytes", Files.readString(apk().toPath()));
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(Uri.fromFile(apk()), installer.getData());
        assertEquals("application/vnd.android.package-archive", installer.getType());
    }

    @Test
    public void closeDownloadsGameQuietly() throws Exception {
        serve("d", "apk bytes");
        ValroraAdActivity activity = showAd().get();

        adView(activity).getChildAt(1).performClick();
        assertTrue(activity.isFinishing());
        runStartedService(SmallGameDownloadService.class);
        assertEquals("apk bytes", Files.readString(apk().toPath()));
        // Closing downloads the game but opens no installer.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void clickWithoutExternalStorageOnlyFinishes() throws Exception {
        ValroraAdActivity activity = showAd().get();

        adView(activity).getChildAt(0).performClick();
        assertTrue(activity.isFinishing());
        // The click request would be made on the worker thread, so it is drained before checking
        // that none was made.
        drainWorker();
        assertFalse(requested("type=click"));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
