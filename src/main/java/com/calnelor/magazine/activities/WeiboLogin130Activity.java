/*
 * Shows and changes the bound state of three share accounts. Each state is read from that
 * account's own store: a non-empty Sina token, a valid Renren session or a non-empty Tencent
 * token. showStates reads all three and picks each entry's picture through art. It runs on every
 * onResume, from the handler when the Sina listener reports, right after a sign-in starts and
 * after each confirmed unbind. The logout flag, read once in onCreate, decides whether tapping a
 * bound account does anything.
 */
package com.calnelor.magazine.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.calnelor.magazine.R;
import com.calnelor.magazine.inter.impl.SinaWeiboExpandImpl;
import com.calnelor.magazine.utils.SinaWeiboUtil;
import com.calnelor.magazine.utils.TencentWeiboUtil;
import com.calnelor.magazine.widget.ShareLogoutDialog;
import com.renren.mobile.rmsdk.core.RMConnectCenter;
import com.weibo.net.Weibo;

/**
 * The share accounts (Sina Weibo, Renren, Tencent Weibo), each shown bound or not. A tap on an
 * unbound one signs in; with the extra "logout" a tap on a bound one asks (ShareLogoutDialog) and
 * unbinds it.
 */
public class WeiboLogin130Activity extends BaseActivity implements View.OnClickListener {

    /**
     * From the "logout" extra; when false, taps on bound accounts are ignored and bound entries
     * show the plain "bound" picture.
     */
    private boolean logout;
    /**
     * The three entries are set in onCreate, so showStates must not run before onCreate; onResume
     * always comes after it.
     */
    private ImageView sinaEntry;
    private ImageView renrenEntry;
    private ImageView tencentEntry;

    /**
     * Message 1 comes from SinaWeiboExpandImpl once the Sina sign-in is stored.
     */
    private Handler handler = new Handler() {
        // The handler is built with the activity, so its messages arrive on the main thread where
        // showStates may touch views; any what other than 1 is ignored.
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                showStates();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_weibo_login_130);
        logout = getIntent().getBooleanExtra("logout", false);
        findViewById(R.id.share_platform_back_button).setOnClickListener(this);
        sinaEntry = (ImageView) findViewById(R.id.sina_weibo_entry);
        sinaEntry.setOnClickListener(this);
        renrenEntry = (ImageView) findViewById(R.id.renren_entry);
        renrenEntry.setOnClickListener(this);
        tencentEntry = (ImageView) findViewById(R.id.tencent_weibo_entry);
        tencentEntry.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing here picks up a sign-in finished on another screen once this one comes back.
        showStates();
    }

    private boolean isSinaBound() {
        return !TextUtils.isEmpty(SinaWeiboUtil.getInstance(this).getEffectiveSinaToken());
    }

    private boolean isRenrenBound() {
        return RMConnectCenter.getInstance(this).isSessionValid();
    }

    private boolean isTencentBound() {
        return !TextUtils.isEmpty(TencentWeiboUtil.getEffectiveToken(this));
    }

    private void showStates() {
        // Each entry gets one of three drawables. For example, a Sina token present with logout
        // true gives logout_sina_weibo_selector.
        sinaEntry.setImageResource(art(isSinaBound(), R.drawable.activate_sina_weibo_selector,
                R.drawable.activated_sina_weibo_selector, R.drawable.logout_sina_weibo_selector));
        renrenEntry.setImageResource(art(isRenrenBound(), R.drawable.activate_renren_selector,
                R.drawable.activated_renren_selector, R.drawable.logout_renren_selector));
        tencentEntry.setImageResource(art(isTencentBound(), R.drawable.activate_tencent_weibo_selector,
                R.drawable.activated_tencent_weibo_selector, R.drawable.logout_tencent_weibo_selector));
    }

    /**
     * Unbound: "tap to bind"; bound: "bound", or "tap to unbind" in logout mode.
     */
    private int art(boolean bound, int activate, int activated, int logoutArt) {
        // An unbound account gets the activate art whatever logout is, because a tap on it always
        // signs in.
        if (!bound) {
            return activate;
        }
        return logout ? logoutArt : activated;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.share_platform_back_button:
            exitCurrentActivity(this);
            break;
        case R.id.sina_weibo_entry:
            if (!isSinaBound()) {
                // The handler is passed to the listener so it can send message 1 once the token is
                // stored, which redraws the entries.
                Weibo.getInstance().authorize(this, new SinaWeiboExpandImpl(this, null, true, handler, false));
            } else if (logout) {
                askLogout(new ShareLogoutDialog.ButtonListener() {
                    public void okOnClick() {
                        // After the token is cleared, isSinaBound turns false and the entry falls
                        // back to its activate art.
                        SinaWeiboUtil.getInstance(WeiboLogin130Activity.this).clearSinaToken();
                        showStates();
                    }
                });
            }
            break;
        case R.id.renren_entry:
            if (!isRenrenBound()) {
                RMConnectCenter.getInstance(this).login(this);
                // The picture is redrawn at once and again in onResume when the activity comes
                // back.
                showStates();
            } else if (logout) {
                askLogout(new ShareLogoutDialog.ButtonListener() {
                    public void okOnClick() {
                        RMConnectCenter.getInstance(WeiboLogin130Activity.this).logout(WeiboLogin130Activity.this);
                        showStates();
                    }
                });
            }
            break;
        case R.id.tencent_weibo_entry:
            if (!isTencentBound()) {
                TencentWeiboUtil.authorize(this);
                showStates();
            } else if (logout) {
                askLogout(new ShareLogoutDialog.ButtonListener() {
                    public void okOnClick() {
                        TencentWeiboUtil.clearToken(WeiboLogin130Activity.this);
                        showStates();
                    }
                });
            }
            break;
        }
    }

    /**
     * The unbind and the redraw happen only inside the listener's okOnClick.
     */
    private void askLogout(ShareLogoutDialog.ButtonListener listener) {
        ShareLogoutDialog dialog = new ShareLogoutDialog();
        dialog.create(this);
        dialog.setButtonListener(listener);
    }
}
