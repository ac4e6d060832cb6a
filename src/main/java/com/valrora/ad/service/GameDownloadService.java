package com.valrora.ad.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.valrora.ad.util.DownloadUtil;
import com.valrora.ad.util.SharedpreferenceUtil;

import java.io.File;

// Downloads the stored game link as <gamename>.apk, then opens the package installer on it
public class GameDownloadService extends IntentService {

    public GameDownloadService() {
        super("GameDownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService runs this on its own worker thread and stops itself afterwards, so the
        // blocking download is allowed here.
        File apk = downloadGame(this);
        if (apk != null) {
            // A service is no activity, so starting one from it needs FLAG_ACTIVITY_NEW_TASK.
            // Without an apk, no installer is opened.
            startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    // Downloads the stored link into the SDK folder; the apk, or null when the download fails
    static File downloadGame(Context context) {
        String url = new SharedpreferenceUtil(context, "valrora").getUrl();
        // The name is the text after the last "gamename=". For example, a link ending
        // "&gamename=game" gives "game.apk".
        File apk = new File(DownloadUtil.getRootPath(context),
                url.substring(url.lastIndexOf("gamename=") + 9) + ".apk");
        return DownloadUtil.download(url, apk) ? apk : null;
    }
}
