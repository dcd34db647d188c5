// Stand-in for the 91 launcher (Panda Home) widget listener interface.
package com.nd.android.pandahome.widget.listener;

public interface PandaWidgetListener {

    void onLoad(int widgetId);

    void onDestory(int widgetId);
}
