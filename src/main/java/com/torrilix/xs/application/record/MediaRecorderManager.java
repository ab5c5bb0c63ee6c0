/*
 * Records microphone audio to a file on external storage, returns it to page script as Base64
 * inside JSON, and plays the last recording back. Recording starts only after a permission check.
 * The recorder and player fields each hold one active session. Page script registers callback keys
 * for the record-end and play-end events in cache, and those keys are used when a recording
 * reaches its maximum duration or playback completes. Every reply goes through _callbackJs on the
 * UI thread.
 */
package com.torrilix.xs.application.record;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.torrilix.xs.application.utils.PermissionsUtils;

import io.sentry.Sentry;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class MediaRecorderManager {
    private WebView mview;
    private  Activity activity;
    private String mFilePath = null;
    private MediaRecorder mRecorder = null;
    private MediaPlayer mPlayer = null;
    static final String LOG_TAG = "MediaRecorderManager";
    private boolean isStop = false;
    private static  final String _recordEndCallBackKey = "_recordEnd";
    private static  final String _voiceEndCallBackKey = "_voiceEnd";
    /**
     * Maps the two event names to the keys the page registered. A later registration for the same
     * event replaces the earlier key.
     */
    Map<String, String> cache = new HashMap<String, String>();
    /**
     * Storage permissions cover the file written to external storage, and the audio permissions
     * cover the microphone.
     */
    String[] sNeedPermissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.MODIFY_AUDIO_SETTINGS,
    };


    public MediaRecorderManager(WebView mview, Activity activity) {
        this.mview = mview;
        this.activity = activity;

    }

    /**
     * Sets up a new or existing recorder for mono AAC audio in an MPEG-4 container and points it
     * at a new timestamp-named file under /release/ on external storage. The setters follow the
     * order MediaRecorder requires: source before format, encoder after format, and output file
     * before prepare.
     */
    public void initrecord() throws Exception {
        if (mRecorder == null) {
            mRecorder = new MediaRecorder();
        }
        try {
            /*
            * 1.设置音源（麦克风）
            */
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            /*
            * 2.输出格式 MPEG_4
             */
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            /*
            * 3.这是使用的AAC编码
             */
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            /*
            * 4.单声道
             */
            mRecorder.setAudioChannels(1);
            /*
            * 5.采样率
             */
            mRecorder.setAudioSamplingRate(44100);
            /*
            * 6.指定比特率
             */
            mRecorder.setAudioEncodingBitRate(44100);
            /*
            * 7.生成的合适的文件名
             */
            String filename = DateFormat.format("yyyyMMdd_HHmmss", Calendar.getInstance(Locale.CHINA)) + ".mp3";
            /*
            * 8.指定音频保存的路径
             */
            String midDir = "/release/";
            String basePath = Environment.getExternalStorageDirectory()+midDir;
            File base = new File(basePath);
            if(!base.exists()){
                base.mkdirs();
            }
            // mFilePath names the file of the latest initrecord call, which stop, the failure
            // cleanup and playback all use.
            mFilePath = basePath+filename;
            mRecorder.setOutputFile(mFilePath);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Only stores the key. It is used when the maximum duration ends a recording.
     */
    public void onVoiceRecordEnd(String callbackKey) {
        Log.i(LOG_TAG, "cache" + callbackKey);
        cache.put(_recordEndCallBackKey, callbackKey);
    }

    public void startRecord(String callbackKey, String duration) {
       checkpermission(callbackKey,duration);
    }

    /**
     * Manual stop: the result goes back to the bridge's caller rather than through the record-end
     * key.
     */
    public String stopRecord() {

        isStop = true;
       return stop(isStop);
    }

    /**
     * Stops and releases the recorder, then reads the file into JSON of the form {"raw": base64}.
     * With false, as from the duration listener, the result is also sent to the record-end key.
     * With no recorder, or on any failure, the result is an empty string. On failure the recorder
     * is reset and the file deleted.
     */
    public String stop(boolean isStop) {
        String result = "";
        if (mRecorder == null) {
            return result;
        }

        try {
            mRecorder.stop();
            mRecorder.release();
            // Cleared so the next startRecord builds a fresh recorder through initrecord.
            mRecorder = null;
            //成功，文件路径，二进制流
            String mBase64 = encodeBase64File(mFilePath);
            Map map = new HashMap();
            map.put("raw", mBase64);
            JSONObject res = new JSONObject(map);
            result = res.toString();
           if (!isStop) {
              _callbackJs(cache.get(_recordEndCallBackKey), result);
          }
        } catch (RuntimeException stopException) {
            stopException.printStackTrace();
            releaseRecorder();
            Sentry.capture(stopException);
            File file = new File(mFilePath);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
            releaseRecorder();
            Sentry.capture(e);
            File file = new File(mFilePath);
            if (file.exists()) {
                file.delete();
            }
        }
        return result;
    }

    /**
     * Calling reset before release returns a recorder from any state to idle. The null check makes
     * a second call do nothing.
     */
    private void releaseRecorder() {
        if (mRecorder != null) {
            mRecorder.reset();
            mRecorder.release();
            mRecorder = null;
        }
    }

    /**
     * Reads the whole file into one array sized from its length and encodes it with NO_WRAP, so
     * the text has no line breaks. For example, a 3-byte file gives 4 Base64 characters.
     */
    public static String encodeBase64File(String path) throws Exception {
        Log.i(LOG_TAG, "BASE64文件地址:" + path);
        File file = new File(path);
        FileInputStream inputFile = new FileInputStream(file);
        byte[] buffer = new byte[(int) file.length()];
        Log.i(LOG_TAG, "文件大小:" + buffer.length);
        inputFile.read(buffer);
        inputFile.close();
        return Base64.encodeToString(buffer, Base64.NO_WRAP);
    }

    /**
     * prepare blocks until the file is ready to play. A missing or unreadable file throws
     * IOException.
     */
    private void initPlayer() throws IOException {
        mPlayer = new MediaPlayer();
        mPlayer.setDataSource(mFilePath);
        mPlayer.prepare();
    }

    /**
     * Plays the file named by mFilePath. When playback completes, the player is released and the
     * play-end key is notified.
     */
    public void playRecord() {
        try {

            Log.d(LOG_TAG, "开始播放");
            initPlayer();
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    _onCompletionVoice();
                }
            });
            mPlayer.start();
        } catch (IOException ex) {
            // 播放失败
            ex.printStackTrace();
            Sentry.capture(ex);
        }
    }

    public void onVoicePlayEnd(String callbackKey) {
        cache.put(_voiceEndCallBackKey, callbackKey);
        Log.i(LOG_TAG, "装载voiceEnd key" + callbackKey);
    }

    /**
     * Frees the player so the next playRecord can create one, then sends code 0000 to the play-end
     * key. If no key was registered, the page receives the text null as the key.
     */
    public void _onCompletionVoice() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }

        Map params = new HashMap();
        params.put("code", "0000");
        JSONObject jsonObject = new JSONObject(params);
        String str = jsonObject.toString();
        _callbackJs(cache.get(_voiceEndCallBackKey), str);

    }


    /**
     * Pausing keeps the player, and a later stopVoice still releases it.
     */
    public void pauseVoice() {
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                mPlayer.pause();
            }
        }

    }

    /**
     * Releases the player even when it is paused or finished, so a later playRecord starts from a
     * new one.
     */
    public void stopVoice() {
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                mPlayer.stop();
            }
            mPlayer.release();
            mPlayer = null;
        }

    }

    /**
     * Builds a call to window.__xsAPI.invokeJsCallback with both arguments JSON-quoted, and runs
     * it on the UI thread, where WebView must be used. Before KitKat the call is loaded as a
     * javascript: URL. A null key or null json becomes the string null.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
   public void _callbackJs(String callbackKey, String json) {
        final StringBuilder callbackJs = new StringBuilder();
        callbackJs.append("javascript:window.__xsAPI.invokeJsCallback(");
        callbackJs.append(JSONObject.quote(String.valueOf(callbackKey)));
        callbackJs.append(",");
        callbackJs.append(JSONObject.quote(String.valueOf(json)));
        callbackJs.append(")");
       activity.runOnUiThread(new Runnable() {
           @Override
           public void run() {
               int sdkVersion = Build.VERSION.SDK_INT;
               Log.i(LOG_TAG, "" + sdkVersion);
               if (sdkVersion < Build.VERSION_CODES.KITKAT) {
                   mview.loadUrl(callbackJs.toString());
               } else {
                   mview.evaluateJavascript(callbackJs.toString(), new ValueCallback<String>() {
                       @Override
                       public void onReceiveValue(String value) {
                           Log.i(LOG_TAG, "js result:" + value);
                       }
                   });
               }
           }
       });

    }

    /**
     * Runs the permission check, then either starts recording or reports refusal. Each outcome
     * sends one reply to callbackKey.
     */
    public void checkpermission(final String callbackKey, final String duration) {
        PermissionsUtils.getInstance().chekPermissions(activity, sNeedPermissions, new PermissionsUtils.IPermissionsResult() {
            @Override
            public void passPermissons() {
                Map map = new HashMap();
                // Remembers whether this call creates the recorder, so a failure releases only a
                // recorder it made itself.
                boolean created = mRecorder == null;
                try {
                    if (mRecorder == null) {
                        Log.i(LOG_TAG, "not excep" + duration);
                        initrecord();
                    }

                    // Duration is given in seconds; for example, "30" sets a limit of 30000 ms. A
                    // non-number throws, and the page gets code 0001.
                    if (duration != null && duration.length() > 0) {
                        int dur = Integer.parseInt(duration);
                        mRecorder.setMaxDuration(dur * 1000);
                        mRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                            @Override
                            public void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
                                Log.i(LOG_TAG, "监听" + what);
                                // On reaching the limit, the recording is stopped and sent to the
                                // record-end key, not to callbackKey.
                                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                                    //执行文件回调
                                    stop(false);
                                }
                            }
                        });
                    }
                    // Set before prepare so success is the default. A failure in prepare or start
                    // overwrites the same key with 0001.
                    map.put("code", "0000");
                    mRecorder.prepare();
                    mRecorder.start();//开始录音

                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    map.put("code", "0001");
                    Sentry.capture(e);
                    if (created) {
                        releaseRecorder();
                    }
                } catch (Exception e) {
                    map.put("code", "0001");
                    Log.i("failed!", e.getLocalizedMessage());
                    e.printStackTrace();
                    Sentry.capture(e);
                    if (created) {
                        releaseRecorder();
                    }
                } finally {
                    // The finally block sends exactly one reply, whether recording started or
                    // failed.
                    JSONObject jsonObject = new JSONObject(map);
                    String str = jsonObject.toString();
                    _callbackJs(callbackKey, str);
                }

            }

            // On refusal the page gets code 0002 and the recorder is not touched.
            @Override
            public void forbitPermissons() {
                Map map = new HashMap();
                map.put("code", "0002");
                JSONObject jsonObject = new JSONObject(map);
                String str = jsonObject.toString();
                _callbackJs(callbackKey, str);
            }
        });


    }
}
