package com.valrora.ad.activity;

import android.app.Activity;
import android.os.Bundle;

import com.valrora.ad.entry.ValroraAdSdk;

// Shows the loaded ad full screen; its click and close handlers finish this activity
public class ValroraAdActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ValroraAdSdk.getInstance().getContentView(this));
    }
}
