/*
 * Drives the JavaScript bridge of a started MainActivity under Robolectric. It posts JSON messages
 * straight to the registered interface and reads the JavaScript the WebView was last asked to
 * evaluate. Recording goes through ShadowMicrophoneRecorder, which writes one byte for each
 * elapsed millisecond, so a file's length equals the time advanced on the main looper clock. The
 * tests cover start and stop, a timed recording that ends by itself, recovery after a busy
 * microphone, playback end callbacks, the permission prompt and an unknown action.
 */
package com.torrilix.xs.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;

import com.torrilix.xs.application.record.ShadowMicrophoneRecorder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMicrophoneRecorder.class)
public class JavascriptBridgeTest {
    /**
     * The order matters: startRecordFollowsTheUsersPermissionAnswer compares this array, as a
     * list, with the permissions the activity actually requested.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.MODIFY_AUDIO_SETTINGS};
    private MainActivity activity;
    private ShadowWebView webView;
    private JavascriptBridge bridge;

    @Before
    public void setUp() {
        activity = MainActivityTest.start();
        webView = shadowOf(MainActivityTest.webView(activity));
        // The page script reaches the bridge under this name, so the lookup fails if the activity
        // registers it under another.
        bridge = (JavascriptBridge) webView.getJavascriptInterface("__nativeBridge");
    }

    private void post(String action, String callbackKey, String inObj) throws Exception {
        // inObj is inserted as raw JSON text, while action and callbackKey are placed inside
        // quotes without escaping.
        bridge.postMessage("{\"action\":\"" + action + "\",\"callbackKey\":\"" + callbackKey + "\",\"inObj\":" + inObj + "}");
    }

    /** The last window.__xsAPI.invokeJsCallback(key, json) given to the WebView, as [key, json]. */
    private JSONArray lastCallback() throws Exception {
        String js = webView.getLastEvaluatedJavascript();
        String prefix = "javascript:window.__xsAPI.invokeJsCallback(";
        assertEquals(prefix, js.substring(0, prefix.length()));
        // Strips the prefix and the closing parenthesis, then wraps the rest in brackets so that
        // both arguments parse as a JSON array. For example, invokeJsCallback("stop","{...}")
        // becomes ["stop","{...}"].
        return new JSONArray("[" + js.substring(prefix.length(), js.length() - 1) + "]");
    }

    private void assertCallback(String key, String code) throws Exception {
        assertEquals(key, lastCallback().getString(0));
        // The second element is itself a JSON string, so it is parsed a second time to read its
        // code.
        assertEquals(code, new JSONObject(lastCallback().getString(1)).getString("code"));
    }

    private void assertRecording(String key, int millis) throws Exception {
        // Expects exactly one file, then checks that its length equals the recorded milliseconds
        // and that its Base64 form was sent as raw.
        File[] files = new File(Environment.getExternalStorageDirectory(), "release").listFiles();
        assertEquals(1, files.length);
        byte[] sound = Files.readAllBytes(files[0].toPath());
        assertEquals(millis, sound.length);
        assertEquals(key, lastCallback().getString(0));
        assertEquals(Base64.encodeToString(sound, Base64.NO_WRAP), new JSONObject(lastCallback().getString(1)).getString("raw"));
    }

    private void idle(long millis) {
        // Advances the main looper clock and runs the tasks that fall due; the shadow recorder
        // measures its duration on this same clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void record(int millis) throws Exception {
        // Granting first means no permission dialog appears, so the start must be answered with
        // 0000 before any time passes.
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        post("startRecord", "start", "{}");
        assertCallback("start", "0000");
        idle(millis);
        post("stopRecord", "stop", "{}");
    }

    @Test
    public void startAndStopRecordAnswerWithTheRecording() throws Exception {
        record(1500);
        assertRecording("stop", 1500);
    }

    @Test
    public void recordWithDurationStopsByItselfToTheRegisteredKey() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        // Registers the key for the end-of-recording callback before the recording starts.
        post("onVoiceRecordEnd", "recordEnd", "{}");
        post("startRecord", "start", "{\"duration\":\"2\"}");
        assertCallback("start", "0000");
        // A duration of "2" gives 2000 ms here. At 1999 ms the last callback is still the start
        // answer; one more millisecond delivers the recording under recordEnd.
        idle(1999);
        assertEquals("start", lastCallback().getString(0));
        idle(1);
        assertRecording("recordEnd", 2000);
        post("stopRecord", "stop", "{}");
        assertEquals("stop", lastCallback().getString(0));
        // A stop after the recording already ended by itself answers with an empty string.
        assertEquals("", lastCallback().getString(1));
    }

    @Test
    public void startRecordWorksAgainAfterTheMicrophoneWasBusy() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        // busy is static, so it is cleared in finally to keep it from leaking into later tests if
        // the post throws.
        ShadowMicrophoneRecorder.busy = true;
        try {
            post("startRecord", "busy", "{}");
        } finally {
            ShadowMicrophoneRecorder.busy = false;
        }
        // The failed start is answered with 0001, and the record call below must still succeed
        // afterwards.
        assertCallback("busy", "0001");
        record(1000);
        assertRecording("stop", 1000);
    }

    @Test
    public void playRecordAnswersOnCompletionButNotAfterStopVoice() throws Exception {
        record(1000);
        post("onVoicePlayEnd", "played", "{}");
        // Playing a 1000 ms recording and idling 1000 ms lets it complete, which answers the key
        // registered just before.
        post("playRecord", "", "{}");
        idle(1000);
        assertCallback("played", "0000");

        post("onVoicePlayEnd", "playedAgain", "{}");
        post("playRecord", "", "{}");
        idle(500);
        // Stopped halfway through, so the completion never arrives and the last callback stays
        // under the earlier key.
        post("stopVoice", "", "{}");
        idle(1000);
        assertEquals("played", lastCallback().getString(0));
    }

    @Test
    public void startRecordFollowsTheUsersPermissionAnswer() throws Exception {
        post("startRecord", "refused", "{}");
        // Nothing is granted in this test, so startRecord has to ask, and it must ask for all four
        // permissions in the order above.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(PERMISSIONS), Arrays.asList(request.requestedPermissions));
        int[] answers = new int[PERMISSIONS.length];
        Arrays.fill(answers, PackageManager.PERMISSION_DENIED);
        // Denying every permission is answered with 0002. Because nothing was granted, the second
        // startRecord asks again.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, answers);
        assertCallback("refused", "0002");

        post("startRecord", "granted", "{}");
        request = shadowOf(activity).getLastRequestedPermission();
        Arrays.fill(answers, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, answers);
        assertCallback("granted", "0000");
    }

    @Test
    public void unknownActionAnswersNothing() throws Exception {
        post("dance", "key", "{}");
        // Not even an error answer is expected: no JavaScript is evaluated at all.
        assertNull(webView.getLastEvaluatedJavascript());
    }
}
