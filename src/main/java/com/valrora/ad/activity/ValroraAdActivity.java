package com.valrora.ad.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.valrora.ad.entry.ValroraAdSdk;

// Shows the loaded ad full screen; its click and close handlers finish this activity
public class ValroraAdActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every call hands back the same ad view, so the view may still sit in the activity shown
        // before.
        View ad = ValroraAdSdk.getInstance().getContentView(this);
        if (ad.getParent() != null) { // recreated, e.g. the screen turned: take the ad from the activity before
            ((ViewGroup) ad.getParent()).removeView(ad);
        }
        // setContentView would throw if the view still had a parent, which is why it is detached
        // first.
        setContentView(ad);
    }
}
