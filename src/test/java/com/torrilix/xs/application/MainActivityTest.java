/*
 * Checks MainActivity under Robolectric: what its WebView loads and exposes, the upgrade prompt,
 * which links stay inside the WebView, the error page and its retry, and the network check. start
 * and webView are shared with JavascriptBridgeTest and assume the WebView is the first child of
 * the content view. For the upgrade test, the activity's static checkUpgradeUrl is pointed at a
 * local HTTP server. Each response the server sends releases a semaphore, and awaitDialog waits on
 * it before polling the main looper for the dialog.
 */
package com.torrilix.xs.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The activity is expected to load this URL on start and again after a retry from the error
     * page.
     */
    static final String START_URL = "https://m.app.example/h5/index.html?client_type=1";

    static MainActivity start() {
        // setup runs through create, start and resume, so the WebView has already been asked to
        // load by the time this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static WebView webView(MainActivity activity) {
        // Once the error page replaces the WebView, this cast would fail, so callers fetch the
        // WebView before any error occurs.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void startLoadsTheSiteWithTheBridge() {
        WebView webView = webView(start());
        ShadowWebView shadow = shadowOf(webView);
        assertEquals(START_URL, shadow.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertTrue(shadow.getJavascriptInterface("__nativeBridge") instanceof JavascriptBridge);
    }

    @Test
    public void upgradePromptOnlyForANewerVersion() throws Exception {
        // One-element arrays let the server lambda read values that the test changes between
        // starts.
        final String[] body = new String[1];
        final boolean[] chunked = {true};
        final Semaphore served = new Semaphore(0);
        // Port 0 lets the system pick a free port, which is then read back with getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/upgrade.json", exchange -> {
            byte[] bytes = body[0].getBytes(StandardCharsets.UTF_8);
            // With this server, a length of 0 sends the body chunked; the second start switches to
            // a fixed length, so the activity must handle both forms.
            exchange.sendResponseHeaders(200, chunked[0] ? 0 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
            // Released only after the body stream is closed, so a waiting test knows the whole
            // response was sent.
            served.release();
        });
        server.start();
        // Set before any start, so every activity in this test fetches from the local server.
        ReflectionHelpers.setStaticField(MainActivity.class, "checkUpgradeUrl",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/upgrade.json");
        try {
            // versionCode 2 brings the dialog, while versionCode 1 near the end of the test brings
            // none.
            body[0] = "{\"versionCode\":2,\"upgradeUrl\":\"https://cdn.app.example/apk/app.apk\",\"description\":\"修复录音问题\"}";
            MainActivity activity = start();
            AlertDialog dialog = (AlertDialog) awaitDialog(served, null);
            assertEquals("提示", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
            assertEquals("修复录音问题", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            assertEquals("更新", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals("https://cdn.app.example/apk/app.apk", intent.getDataString());
            // Without activity checking, the VIEW intent goes out naming the browser package as
            // its component.
            assertEquals("com.android.browser", intent.getComponent().getPackageName());

            // The next response is sent with a fixed length instead of chunked.
            chunked[0] = false;
            activity = start();
            dialog = (AlertDialog) awaitDialog(served, dialog);
            assertEquals("取消", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(shadowOf(activity).getNextStartedActivity());

            activity = start();
            // checkActivities makes Robolectric refuse intents that nothing resolves. Only the
            // plain VIEW intent for the APK URL is registered, and the test expects the started
            // intent to carry no component.
            shadowOf(activity.getApplication()).checkActivities(true);
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_VIEW, Uri.parse("https://cdn.app.example/apk/app.apk")), new ResolveInfo());
            dialog = (AlertDialog) awaitDialog(served, dialog);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(activity).getNextStartedActivity();
            assertEquals("https://cdn.app.example/apk/app.apk", intent.getDataString());
            assertNull(intent.getComponent());

            body[0] = "{\"versionCode\":1,\"upgradeUrl\":\"https://cdn.app.example/apk/app.apk\",\"description\":\"无\"}";
            start();
            // No new dialog appears, so awaitDialog polls its full two seconds and returns the
            // earlier one.
            assertSame(dialog, awaitDialog(served, dialog));
        } finally {
            server.stop(0);
        }
    }

    /** Waits until the upgrade file was served, then up to two seconds for a dialog other than {@code before}. */
    private static Dialog awaitDialog(Semaphore served, Dialog before) throws InterruptedException {
        // Fails the test if no request reaches the server within ten seconds; each acquire uses up
        // one served response.
        assertTrue(served.tryAcquire(10, TimeUnit.SECONDS));
        // Polls at most 40 times, 50 ms each, for 2 seconds in all. Idling the main looper lets a
        // posted dialog show.
        for (int i = 0; i < 40 && ShadowDialog.getLatestDialog() == before; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void siteAndPayPagesStayInsideWithRefererOtherLinksOpenOutside() {
        MainActivity activity = start();
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // A link with a non-web scheme is handed to an outside activity as a VIEW intent, and the
        // WebView stays on the start URL.
        assertTrue(client.shouldOverrideUrlLoading(webView, "weixin://wap/pay?prepayid=42"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("weixin://wap/pay?prepayid=42", intent.getDataString());
        assertEquals(START_URL, shadowOf(webView).getLastLoadedUrl());

        assertTrue(client.shouldOverrideUrlLoading(webView, "https://m.app.example/h5/order.html"));
        assertEquals("https://m.app.example/h5/order.html", shadowOf(webView).getLastLoadedUrl());
        // Pages of the site load in the WebView with the site's origin sent as the Referer header.
        assertEquals("https://m.app.example", shadowOf(webView).getLastAdditionalHttpHeaders().get("Referer"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // This payment page loads inside the WebView, while the outside host below leaves it
        // loaded and is opened through an intent.
        String pay = "https://wx.tenpay.com/cgi-bin/mmpayweb-bin/checkmweb?prepay_id=42";
        assertTrue(client.shouldOverrideUrlLoading(webView, pay));
        assertEquals(pay, shadowOf(webView).getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://outside.example/"));
        assertEquals(pay, shadowOf(webView).getLastLoadedUrl());
        assertEquals("https://outside.example/", shadowOf(activity).getNextStartedActivity().getDataString());

        // With no activity able to handle the scheme, the link is still reported as handled and
        // nothing is started.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "weixin://wap/pay?prepayid=43"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void loadErrorShowsErrorPageAndTryAgainReloads() {
        MainActivity activity = start();
        WebView webView = webView(activity);
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        webView.loadUrl("https://m.app.example/h5/order.html");
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // An error on a subresource that is not the main frame leaves the WebView in place.
        client.onReceivedError(webView, request("https://m.app.example/favicon.ico", false), error());
        assertSame(webView, content.getChildAt(0));

        // An error on the loaded page through the older four-argument callback swaps the WebView
        // for the error page as the only child.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP,
                "net::ERR_NAME_NOT_RESOLVED", "https://m.app.example/h5/order.html");
        assertEquals(1, content.getChildCount());
        ViewGroup errorPage = (ViewGroup) content.getChildAt(0);
        assertFalse(errorPage instanceof WebView);

        // Child 1 of the error page is the retry control. It puts the WebView back and reloads
        // START_URL rather than the failed page.
        errorPage.getChildAt(1).performClick();
        assertEquals(1, content.getChildCount());
        assertSame(webView, content.getChildAt(0));
        assertEquals(START_URL, shadowOf(webView).getLastLoadedUrl());

        // A main-frame error through the newer callback also shows the error page.
        client.onReceivedError(webView, request(START_URL, true), error());
        assertFalse(content.getChildAt(0) instanceof WebView);
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // The proxy answers isForMainFrame with the flag and every other method with the URL as a
        // Uri, so only those two questions can be asked of it.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("isForMainFrame") ? mainFrame : Uri.parse(url));
    }

    private static WebResourceError error() {
        return new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        };
    }

    @Test
    public void networkCheckFollowsTheActiveNetwork() {
        MainActivity activity = start();
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // Sets a connected Wi-Fi network as active, so both checks are true. Clearing it to null
        // below makes both false.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(DetectConnection.checkInternetConnection(activity));
        assertTrue(MainActivity.isNetworkStatusAvialable(activity));

        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(DetectConnection.checkInternetConnection(activity));
        assertFalse(MainActivity.isNetworkStatusAvialable(activity));
    }
}
