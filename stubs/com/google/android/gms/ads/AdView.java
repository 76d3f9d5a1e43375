package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.google.ads.mediation.admob.AdMobAdapter;

/**
 * Stand-in for Google Mobile Ads, which no registry here serves: no ad is fetched; once loadAd is
 * called the view shows a plain labelled placeholder banner of its ad size, saying whether the
 * request asked for personalized ads.
 */
public class AdView extends TextView {

    private String adUnitId;
    private AdSize adSize;
    private boolean paused;

    public AdView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.BLACK);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void loadAd(AdRequest adRequest) {
        Bundle extras = adRequest.getNetworkExtrasBundle(AdMobAdapter.class);
        boolean personalized = extras == null || !"1".equals(extras.getString("npa"));
        setText(personalized ? "Ad" : "Ad (non-personalized)");
        if (adSize != null) {
            float density = getResources().getDisplayMetrics().density;
            setMinWidth((int) (adSize.getWidth() * density));
            setMinHeight((int) (adSize.getHeight() * density));
        }
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public boolean isPaused() {
        return paused;
    }

    public void destroy() {
        setText("");
    }
}
