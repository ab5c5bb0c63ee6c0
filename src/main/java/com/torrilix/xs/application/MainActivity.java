/*
 * Shows a fixed start page in a WebView that carries a native script bridge. When the main page
 * fails to load, the WebView is replaced by an inflated error layout. It also checks a remote JSON
 * file for a newer version code. In onCreate, error reporting is set up first and the error view
 * is inflated before any load can fail. Next the upgrade check starts on its own thread, and then
 * the WebView is built and shown. Links to other hosts leave the app through view intents.
 */
package com.torrilix.xs.application;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ContentFrameLayout;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.torrilix.xs.application.utils.PermissionsUtils;

import io.sentry.Sentry;
import io.sentry.android.AndroidSentryClientFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";
    private WebView webView;
    private View mErrorView;
    private ContentFrameLayout webParentView;
    private FrameLayout loadingLayout;
    private static String url = "https://m.app.example/h5/index.html?client_type=1";
    private static String checkUpgradeUrl = "https://cdn.app.example/apk/upgrade.json";


    /**
     * Returns true only when a ConnectivityManager exists and its active network reports
     * connected. A missing service or no active network gives false.
     */
    public static boolean isNetworkStatusAvialable (Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                return networkInfo.isConnected();
            }
        }
        return false;
    }

    /**
     * Compares the installed versionCode with the one in the remote upgrade file and shows the
     * upgrade dialog only when the remote one is higher. For example, installed 5 and remote 6
     * shows it, while equal values do not.
     */
    private void checkUpgrade() {
        int versionCode ;

        // getPackageName()是你当前类的包名，0代表是获取版本信息
        try {
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Without the package's own info there is nothing to compare, so no check is made.
            return;
        }

        final int finalVersionCode = versionCode;
        final Activity activity = this;

        // Network reading and parsing run off the UI thread, and the dialog is posted back with
        // runOnUiThread because views may only be touched there.
        new Thread() {
            public void run(){
                try {

                    URL url = new URL(checkUpgradeUrl);
                    HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                    InputStream inputStream = conn.getInputStream();
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                    StringBuilder result = new StringBuilder();
                    char[] buffer = new char[1024];
                    for (int length; (length = inputStreamReader.read(buffer)) != -1; ) {
                        result.append(buffer, 0, length);
                    }
                    inputStreamReader.close();
                    conn.disconnect();
                    JSONObject jsonObject = new JSONObject(result.toString());
                    // The remote JSON must hold an integer versionCode and string upgradeUrl and
                    // description. A missing key throws JSONException, which is only printed, so
                    // no dialog appears.
                    int versionCode = (Integer) jsonObject.get("versionCode");
                    final String upgradeUrl = (String)jsonObject.get("upgradeUrl");
                    final String description = (String)jsonObject.get("description");

                    if (finalVersionCode < versionCode) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onCreateDialog(upgradeUrl,description).show();
                            }
                        });

                    }
                } catch (IOException e) {
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }.start();


    }

    /**
     * Builds a two-button dialog but does not show it. The positive button opens upgradeUrl in a
     * browser, and the negative one only closes the dialog.
     */
    public Dialog onCreateDialog(final String upgradeUrl,String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示").setMessage(message).setPositiveButton("更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                
                System.out.println("open" + upgradeUrl);
                
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);    
                Uri content_url = Uri.parse(upgradeUrl);   
                intent.setData(content_url);  
                // Targets the stock browser activity first. If that component is absent, the catch
                // clears it so any app that can view the URL handles it.
                intent.setClassName("com.android.browser","com.android.browser.BrowserActivity");
                try {
                    MainActivity.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // 没有系统浏览器时交给默认浏览器
                    intent.setComponent(null);
                    MainActivity.this.startActivity(intent);
                }
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        return builder.create();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set up before anything else, so errors captured later here and in the recorder are
        // reported.
        Sentry.init("https://SENTRY_PUBLIC_KEY@sentry.example/4", new AndroidSentryClientFactory(this));
        // Must come before the WebView loads, because showErrorPage inserts mErrorView.
        initErrorPage();
        checkUpgrade();
        toMainActivity();
    }

    public void toMainActivity(){
        webView = createWebView(this);
        setContentView(webView);


        final WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);

        JavascriptBridge jsBridgeUtil = new JavascriptBridge(webView, this);
        // Page script reaches the bridge as window.__nativeBridge, and replies come back through
        // window.__xsAPI.invokeJsCallback.
        webView.addJavascriptInterface(jsBridgeUtil, "__nativeBridge");
        webView.loadUrl(url);
        // Read only after setContentView, because the WebView has no parent before that.
        // showErrorPage and tryAgain swap the children of this parent.
        webParentView =(ContentFrameLayout) webView.getParent();

    }

    WebView createWebView(Context  context){
        final WebView wv = new WebView(context);

        WebSettings settings = wv.getSettings();
        // Lets page media start playing without a user gesture.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setJavaScriptEnabled(true);
        // DOM storage is off by default in WebView, so it is switched on here.
        settings.setDomStorageEnabled(true);

        wv.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Returning super's result, which is null, lets WebView fetch every resource
                // itself.
                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 只有本站和微信支付的 H5 收银台在带 JS 桥的 WebView 中打开，其他链接交给外部应用
                String host = Uri.parse(url).getHost();
                // A URL without a host gives null here, which matches neither host, so that URL is
                // sent outside.
                boolean inApp = Uri.parse(MainActivity.url).getHost().equals(host) || "wx.tenpay.com".equals(host);
                // Payment-scheme URLs and other hosts go to another app through ACTION_VIEW.
                // Returning true stops the WebView loading them, and if no app can open them
                // nothing happens.
                if (url.startsWith("weixin://wap/pay?") || !inApp) {
                    Intent intent = new Intent();
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri content_url = Uri.parse(url);
                    intent.setData(content_url);
                    try {
                        MainActivity.this.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // 没有能打开此链接的应用（如未安装微信）
                    }
                    return true;
                }
                // In-app URLs are loaded here so a referer header can be added. It is put under
                // two spellings because map keys are case-sensitive.
                Map<String, String> extraHeaders = new HashMap<>();
                extraHeaders.put("referer","https://m.app.example");
                extraHeaders.put("Referer","https://m.app.example");
                // Returning true after this call keeps WebView from loading the URL a second time
                // without the headers.
                view.loadUrl(url, extraHeaders);
                return true;
            }


            // Older failure callback: reports the code, description and URL, then shows the error
            // page.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                String eventMessage = "onReceivedError: ------->errorCode" + errorCode + ":" + description + ":" + failingUrl;
                Sentry.capture(eventMessage);
                Log.i(TAG, eventMessage);
                showErrorPage();
            }

            // The newer callback also fires for sub-resources. Every failure is reported, but only
            // a main-frame failure replaces the page.
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

                super.onReceivedError(view, request, error);
                String eventMesage = "";

                // Description and code are read from M onward. Earlier builds send the error's
                // toString instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    eventMesage = "Des:" + error.getDescription().toString();
                    eventMesage += " Code:" + error.getErrorCode();
                    eventMesage += " url:" + request.getUrl();
                } else {
                    eventMesage = error.toString();
                }
                Sentry.capture(eventMesage);

                if (request.isForMainFrame()) {
                    showErrorPage();                            //显示错误页面
                }
            }

        });
        return wv;
    }

    /**
     * Empties the WebView's parent and puts the error layout at index 0 to fill it. The WebView
     * instance is kept for tryAgain.
     */
    private void showErrorPage() {
        webParentView.removeAllViews();

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webParentView.addView(mErrorView, 0, params);

    }

    private void initErrorPage() {
        if (mErrorView == null) {
            mErrorView = View.inflate(this, R.layout.layout_load_error, null);
        }
    }

    /**
     * Reloads the start page and puts the WebView back as the content, dropping the error view. It
     * takes a View, which is the shape a layout click handler needs.
     */
    public void tryAgain(View view) {
        webView.loadUrl(url);
        webParentView.removeAllViews();
        setContentView(webView);
    }

    /**
     * Forwards permission answers to the same PermissionsUtils singleton that the recorder's
     * permission check uses.
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionsUtils.getInstance().onRequestPermissionsResult(this,requestCode,permissions,grantResults);
    }
}
