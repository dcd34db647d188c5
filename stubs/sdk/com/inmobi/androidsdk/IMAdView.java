// Stand-in for the InMobi SDK's ad view: setting a request answers the listener (posted to the
// view's thread) with a plain placeholder banner; nothing is fetched.
package com.inmobi.androidsdk;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
        post(new Runnable() {
            @Override
            public void run() {
                if (getChildCount() == 0) {
                    setBackgroundColor(Color.rgb(0x33, 0x66, 0xcc));
                    TextView banner = new TextView(getContext());
                    banner.setText("InMobi");
                    banner.setTextColor(Color.WHITE);
                    banner.setGravity(Gravity.CENTER);
                    addView(banner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                }
                if (listener != null) {
                    listener.onAdRequestCompleted(IMAdView.this);
                }
            }
        });
    }
}
