/*
 * Starts MainActivity under Robolectric with native graphics and prints what it set up. It reports
 * the URL its WebView loaded and the names of its JavaScript interfaces, and it writes a PNG of
 * the drawn window to target/launch.png. It asserts nothing.
 */
package com.torrilix.xs.application;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.Map;

/** Starts the app under Robolectric, its host here: mvn test -Dtest=Launch */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void launch() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        ShadowWebView webView = shadowOf((WebView) content.getChildAt(0));
        // The interface names are read reflectively from the shadow's private map so that all
        // registered names can be listed.
        Map<String, Object> bridges = ReflectionHelpers.getField(webView, "javascriptInterfaces");
        System.out.println("Loaded URL: " + webView.getLastLoadedUrl());
        System.out.println("JavaScript bridge: " + bridges.keySet());
        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size after setup has laid it out; the NATIVE graphics
        // mode makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window: target/launch.png");
    }
}
