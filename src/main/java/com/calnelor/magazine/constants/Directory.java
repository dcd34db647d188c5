/*
 * Path constants for the app's files, all under one folder on external storage. The paths are
 * fixed when the class first loads.
 */
package com.calnelor.magazine.constants;

import android.os.Environment;

/**
 * Folders on external storage where the app keeps its files. Names with a trailing "/" take a
 * bare file or folder name; the others take "/" + name.
 */
public class Directory {

    /**
     * Read once at class load; a later change of the storage path is not picked up. Example:
     * DAILY_NEWS_PATH + "a.jpg" versus MAGAZINES + "/" + name.
     */
    private static final String ROOT = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/CalnelorMagazine";

    public static final String MAGAZINES = ROOT + "/magazines";

    public static final String DAILY_NEWS_PATH = ROOT + "/dailynews/";

    public static final String ENTRANCE_AD = ROOT + "/entrancead/";

    public static final String GROUP_ICON_PATH = ROOT + "/groupicon/";

    public static final String HOT_APPLICATIONS = ROOT + "/hotapps";

    public static final String RECOMMEND_APPLICATIONS = ROOT + "/recommend";

    public static final String LAUNCHER_WIDGET_IMAGE_PATH = ROOT + "/widget/";

    // a marker file: present once the help overlay of "my magazines" has been shown
    public static final String HELP_LAYOUT = ROOT + "/help_layout";
}
