// Stand-in for the InMobi SDK's ad view (an empty layout; no ad is requested).
package com.inmobi.androidsdk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class IMAdView extends RelativeLayout {

    private IMAdListener listener;
    private IMAdRequest request;

    public IMAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIMAdListener(IMAdListener listener) {
        this.listener = listener;
    }

    public void setIMAdRequest(IMAdRequest request) {
        this.request = request;
    }
}
