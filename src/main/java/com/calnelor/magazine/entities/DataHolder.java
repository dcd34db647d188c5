/*
 * A mutable bag of references shared between screens. The first group holds the tab host, its
 * three tab images and an intent. The second holds one icon download: the remote URL, the view to
 * fill, the local file path and the adapter to refresh afterwards. Nothing here checks that the
 * fields are set together or in any order.
 */
package com.calnelor.magazine.entities;

import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TabHost;

/**
 * Holds the tab host and its tab images for the whole app; also the parameters of
 * an icon download (url, target view, local file, adapter to refresh).
 */
public class DataHolder {

    /**
     * Set once the tab host exists and read by any screen that switches tabs.
     */
    private TabHost tabHost;
    private ImageView magazineStore;
    private ImageView myMagazines;
    private ImageView settings;
    /**
     * Carried as is; this class neither reads nor copies it.
     */
    private Intent intent;
    /**
     * The icon download group: URL in, bitmap shown in iconImageView, file saved at
     * localIconImagePath, then baseAdapter refreshed.
     */
    private String iconUrl;
    private ImageView iconImageView;
    private String localIconImagePath;
    /**
     * Kept so the list can be refreshed after an icon arrives.
     */
    private BaseAdapter baseAdapter;

    public TabHost getTabHost() {
        return tabHost;
    }

    public void setTabHost(TabHost tabHost) {
        this.tabHost = tabHost;
    }

    public ImageView getMagazineStore() {
        return magazineStore;
    }

    public void setMagazineStore(ImageView magazineStore) {
        this.magazineStore = magazineStore;
    }

    public ImageView getMyMagazines() {
        return myMagazines;
    }

    public void setMyMagazines(ImageView myMagazines) {
        this.myMagazines = myMagazines;
    }

    public ImageView getSettings() {
        return settings;
    }

    public void setSettings(ImageView settings) {
        this.settings = settings;
    }

    public Intent getIntent() {
        return intent;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public ImageView getIconImageView() {
        return iconImageView;
    }

    public void setIconImageView(ImageView iconImageView) {
        this.iconImageView = iconImageView;
    }

    public String getLocalIconImagePath() {
        return localIconImagePath;
    }

    public void setLocalIconImagePath(String localIconImagePath) {
        this.localIconImagePath = localIconImagePath;
    }

    public BaseAdapter getBaseAdapter() {
        return baseAdapter;
    }

    public void setBaseAdapter(BaseAdapter baseAdapter) {
        this.baseAdapter = baseAdapter;
    }
}
