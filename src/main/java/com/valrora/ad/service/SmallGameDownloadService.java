package com.valrora.ad.service;

import android.app.IntentService;
import android.content.Intent;

// Downloads the stored game link quietly, when the ad is closed
public class SmallGameDownloadService extends IntentService {

    public SmallGameDownloadService() {
        super("SmallGameDownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only the download runs here; no installer is opened afterwards.
        GameDownloadService.downloadGame(this);
    }
}
