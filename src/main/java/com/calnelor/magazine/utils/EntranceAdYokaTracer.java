/*
 * Posts an entrance-ad record (ad id, url and point id) to the trace interface through Network on
 * a background thread and discards the reply.
 */
package com.calnelor.magazine.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.calnelor.magazine.constants.InterfaceType;
import com.calnelor.magazine.entities.EntranceAdTracerParam;
import com.calnelor.magazine.network.Network;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * 将入口广告记录发送到服务端。
 * 
 */
public class EntranceAdYokaTracer extends
		AsyncTask<EntranceAdTracerParam, Void, Void> {

	private Context context;
	/**
	 * This instance field is filled in doInBackground; an AsyncTask can run only once, so each
	 * report needs a new tracer.
	 */
	private HashMap<String, String> parameters;

	public EntranceAdYokaTracer(Context context) {
		this.context = context;
		parameters = new HashMap<String, String>();
	}

	@Override
	protected Void doInBackground(EntranceAdTracerParam... params) {
		EntranceAdTracerParam entranceAdTracerParam = params[0];
		// Appending StringUtils.EMPTY turns each id into its String form for the map.
		parameters.put("advid",
				entranceAdTracerParam.getAdvID() + StringUtils.EMPTY);
		parameters.put("url", entranceAdTracerParam.getUrl());
		parameters.put("pointId",
				entranceAdTracerParam.getPointID() + StringUtils.EMPTY);

		Network.getInstance().requestByPostMethod(context, parameters, null,
				InterfaceType.TRACE_ENTRANCE_AD);

		return null;
	}
}
