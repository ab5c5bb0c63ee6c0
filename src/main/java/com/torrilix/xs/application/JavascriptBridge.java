/*
 * Takes JSON messages that page script posts through the WebView and dispatches each by its action
 * to a MediaRecorderManager built over the same WebView and Activity. For a stop request it sends
 * the recording back into the page itself. Replies are script calls run on the UI thread. For the
 * other actions any reply is sent by the recorder.
 */
package com.torrilix.xs.application;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.torrilix.xs.application.record.MediaRecorderManager;

import org.json.JSONException;
import org.json.JSONObject;

public class JavascriptBridge {
	private static final String TAG = "JavaScriptBridge";
	private WebView mview;
	private Activity activity;
	MediaRecorderManager recorder;
	private String callbackKey;
	JavascriptBridge(WebView view,Activity context){
		this.mview=view;
		this.activity = context;
		recorder = new MediaRecorderManager(view,context);
	}
	/**
	 * Expects JSON text with action, callbackKey and an inObj object, and optString gives an empty
	 * string for a missing field. WebView calls this method on a background thread, not the UI
	 * thread.
	 */
	@JavascriptInterface
	public void postMessage(String message) throws JSONException {
		JSONObject json = new JSONObject(message);
		String action = json.optString("action");
		String callbackKey = json.optString("callbackKey");
		JSONObject paramObject = json.optJSONObject("inObj");
		Log.i(TAG,"action="+action+"callbackKey="+callbackKey+"paramObject="+paramObject);
		String result = "";
		// Only startRecord reads inObj, and its reply comes later from the recorder, after the
		// permission check.
		if (TextUtils.equals(action,"startRecord")){
			String duration = paramObject.optString("duration");
			recorder.startRecord(callbackKey,duration);
		}else if (TextUtils.equals(action,"stopRecord")){
			result = recorder.stopRecord();
			Log.i(TAG, "录音文件返回" + result);
			// An empty key means the page asked for no reply, so the result is dropped.
			if (callbackKey!=null&&!callbackKey.isEmpty()){
				_callbackJs(callbackKey,result);
			}

		}else if (TextUtils.equals(action,"playRecord")){
			recorder.playRecord();
		}else if (TextUtils.equals(action,"onVoiceRecordEnd")){
			recorder.onVoiceRecordEnd(callbackKey);
		}else if (TextUtils.equals(action,"stopVoice")){
			recorder.stopVoice();
		}else if (TextUtils.equals(action,"pauseVoice")){
			recorder.pauseVoice();
		}else if (TextUtils.equals(action,"onVoicePlayEnd")){
			recorder.onVoicePlayEnd(callbackKey);
		}
		else {
			Log.i(TAG, "没有此方法的处理");
		}
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void _callbackJs(String callbackKey, final String result){
			final StringBuilder callbackJs = new StringBuilder();
			callbackJs.append("javascript:window.__xsAPI.invokeJsCallback(");
			// Both arguments are JSON-quoted, so quotes or line breaks in the result stay inside a
			// script string literal.
			callbackJs.append(JSONObject.quote(String.valueOf(callbackKey)));
			callbackJs.append(",");
			callbackJs.append(JSONObject.quote(String.valueOf(result)));
			callbackJs.append(")");
			Log.i(TAG, "callback js:" + callbackJs);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int sdkVersion = Build.VERSION.SDK_INT;
				Log.i(TAG, "" + sdkVersion);
				// evaluateJavascript exists only from KitKat on, so older systems run the same
				// text as a javascript: URL.
				if (sdkVersion < Build.VERSION_CODES.KITKAT) {
					mview.loadUrl(callbackJs.toString());
				} else {
					mview.evaluateJavascript(callbackJs.toString(), new ValueCallback<String>() {
						@Override
						public void onReceiveValue(String value) {
							Log.i(TAG, "js result:" + value);
						}
					});
				}
			}
		});
		}
}
