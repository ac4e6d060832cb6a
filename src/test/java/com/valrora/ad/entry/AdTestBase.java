package com.valrora.ad.entry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.ViewGroup;

import com.valrora.ad.activity.ValroraAdActivity;

import adserver.AdServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

// Runs the SDK as a host app does, against the stand-in ad server reached as the HTTP proxy
@RunWith(RobolectricTestRunner.class)
public abstract class AdTestBase {

    static final String LINK = "http://www.gamesite.example/d?id=9&package=com.example.game&version=1.0&gamename=game";

    Application app;
    Path folder;
    AdServer server;
    ValroraAdSdk sdk;
    boolean loaded;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // ValroraAdSdk is a singleton, so clearing it keeps one test's ad and key out of the next.
        ValroraAdSdk.instance = null;
        sdk = ValroraAdSdk.getInstance();
        folder = Files.createTempDirectory("ads");
        // Port 0 lets the system pick a free port; port() reports the one it chose.
        server = new AdServer(folder, 0);
        // URL.openStream sends plain HTTP through this proxy, so the example hosts resolve to the
        // local server. The server sees the full URL in the request line.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.port());
        // Loading an ad also fetches the close button image, so every test serves one.
        serve("static/img/close.png", "close");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    void serve(String path, String body) throws Exception {
        Path file = folder.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, body.getBytes(StandardCharsets.UTF_8));
    }

    void network(int type) {
        // The SDK reads the type through NetState: TYPE_WIFI gives 1 and any other connected type
        // gives 2.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    // Serves one listed ad, ID 131, on Wi-Fi; its image only when withImage
    void serveListedAd(boolean withImage) throws Exception {
        // The server maps the path only. Here the image URL is served from img/a.png, and LINK is
        // served from "d".
        serve("ads/do.ashx", "{\"Infos\":[{\"ID\":\"131\",\"IMG\":\"http://sdk.api.adnet.example/img/a.png\",\"LINK\":\""
                + LINK + "\"}]}");
        if (withImage) {
            serve("img/a.png", "image");
        }
        network(ConnectivityManager.TYPE_WIFI);
        sdk.init("key");
    }

    // Loads the listed ad, shows it and opens the ad activity that show() starts
    ActivityController<ValroraAdActivity> showAd() throws Exception {
        serveListedAd(true);
        sdk.loadAd(app, () -> loaded = true);
        await(() -> loaded);
        sdk.show();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ValroraAdActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs create, start and resume, so the ad view is attached when this returns.
        return Robolectric.buildActivity(ValroraAdActivity.class, intent).setup();
    }

    // The ad view, as the activity that shows it hands itself to the SDK
    ViewGroup adView(Activity activity) {
        return (ViewGroup) sdk.getContentView(activity);
    }

    // Runs the service that the ad's handler started, as the host's system would, until it stops itself
    void runStartedService(Class<? extends Service> type) throws Exception {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // IntentService handles the intent on its own thread and calls stopSelf when done. That is
        // why this waits for isStoppedBySelf rather than reading results right away.
        Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        await(() -> shadowOf(service).isStoppedBySelf());
    }

    // Waits for what the worker thread has been given so far
    void drainWorker() throws Exception {
        // The empty task is queued behind the work given to the executor. Idling the main looper
        // then runs whatever that work posted.
        sdk.executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    boolean requested(String part) {
        return server.requests.stream().anyMatch(url -> url.contains(part));
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // This polls for at most about 5 seconds (500 rounds of 10 ms). Each round idles the main
        // looper, because callbacks posted there run only when it is idled.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // On timeout the test fails here rather than hanging.
        assertTrue(done.getAsBoolean());
    }
}
