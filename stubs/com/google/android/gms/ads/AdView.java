// Stand-in for AdMob AdView: a banner that shows nothing (no space when wrap_content) and keeps the last ad request.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private AdRequest lastAdRequest;
    private boolean paused;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec));
    }

    public void loadAd(AdRequest request) { lastAdRequest = request; }
    public AdRequest getLastAdRequest() { return lastAdRequest; }
    public void resume() { paused = false; }
    public void pause() { paused = true; }
    public boolean isPaused() { return paused; }
}
