/*
 * Keeps one Handler per screen name in a lazily created shared instance and sends copies of a
 * message to every registered handler.
 */
package com.calnelor.magazine.utils;

import android.os.Handler;
import android.os.Message;

import java.util.HashMap;

/**
 * 管理回调函数的容器
 * 
 * 
 */
public class HandlerContainer {
	public static final int UPDATE_PROGRESS = 65536;

	public static HandlerContainer hc;

	private HashMap<Enum<ActivityName>, Handler> handlers = new HashMap<Enum<ActivityName>, Handler>();

	public static HandlerContainer getInstance() {
		if (hc == null) {
			hc = new HandlerContainer();
		}
		return hc;
	}

	public void addHandler(ActivityName name, Handler handler) {
		// Registering again under the same name replaces the earlier handler.
		handlers.remove(name);
		handlers.put(name, handler);
	}

	public Handler getHander(ActivityName name) {
		return handlers.get(name);
	}

	public void sendMessage(Message msg) {
		if (msg != null) {
			for (Handler h : handlers.values()) {
				if (h != null) {
					System.out.println("update");
					// Each handler gets its own copy because a single Message can be queued only
					// once; only what, arg1, arg2 and obj are copied.
					Message tmpMsg = new Message();
					tmpMsg.what = msg.what;
					tmpMsg.arg1 = msg.arg1;
					tmpMsg.arg2 = msg.arg2;
					tmpMsg.obj = msg.obj;
					h.sendMessage(tmpMsg);
				}
			}
		}
	}

	public enum ActivityName {
		MAGAZINE_STORE, MAGAZINE_GROUP
	}
}
