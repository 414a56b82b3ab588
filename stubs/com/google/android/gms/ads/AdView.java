// Stand-in for the ads SDK's banner: a plain blank View, as there is no ad network here (see
// README). A load reports onAdLoaded after the call returns; a click does to the app what a click
// on a real ad does, it leaves the app.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private AdListener listener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (listener != null) {
                    listener.onAdLeftApplication();
                }
            }
        });
    }

    public void setAdListener(AdListener adListener) {
        listener = adListener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }
        });
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
