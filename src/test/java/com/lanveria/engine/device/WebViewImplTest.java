package com.lanveria.engine.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.lanveria.engine.stub.EngineStub;
import com.lanveria.example.EngineExample;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewImplTest {

    @Test
    public void webViewLoadsAndThePageAndCloseButtonReachTheEngine() throws Exception {
        EngineStub.clear();
        EngineExample.launch();
        WebViewImpl.WebViewParam param = WebViewImpl.create(5, 10, 20, 200, 100);
        WebViewImpl.setBackgroundColor(param, 0x00ff00);
        WebViewImpl.enableBackOrForward(param, true);
        WebViewImpl.enableBackKey(param, true);
        WebViewImpl.enableScrollBar(param, true, false);
        WebViewImpl.enableCache(param, true);
        WebViewImpl.enableLoadingDialog(param, "/no/loading.png", 32, 32, "Loading");
        WebViewImpl.enableCloseButton(param, 1, "/no/close.png", 20, 20);
        WebViewImpl.loadUrl(param, "https://game.test/page");

        WebView webview = param.webview;
        ShadowWebView shadow = shadowOf(webview);
        assertEquals("https://game.test/page", shadow.getLastLoadedUrl());
        assertSame(param.jsObj, shadow.getJavascriptInterface("lanveria_webview"));
        assertEquals(0xff00ff00, shadow.getBackgroundColor());
        assertTrue(webview.isHorizontalScrollBarEnabled());
        assertFalse(webview.isVerticalScrollBarEnabled());
        FrameLayout layout = param.layout;
        assertEquals(10, layout.getPaddingLeft());
        assertEquals(20, layout.getPaddingTop());
        WebViewImpl.setRect(param, 30, 40, 200, 100);
        assertEquals(30, layout.getPaddingLeft());
        assertEquals(40, layout.getPaddingTop());
        WebViewImpl.setVisible(param, false);
        assertEquals(View.INVISIBLE, layout.getVisibility());

        shadow.getWebViewClient().onPageFinished(webview, "https://game.test/page");
        String script = shadow.getLastEvaluatedJavascript();
        assertTrue(script, script.contains("lanveria_webview.call(stringData)") && script.contains("lanveria_webview.close()"));
        assertNotNull(EngineStub.take("WebViewImpl.nativeEvent(5, 0)"));
        shadow.getWebViewClient().onReceivedError(webview, -2, "no host", "https://game.test/page");
        assertNotNull(EngineStub.take("WebViewImpl.nativeEvent(5, 1)"));

        param.jsObj.call("score=7");
        assertNotNull(EngineStub.take("WebViewImpl.nativeJsCall(5, score=7)"));
        param.jsObj.close();
        assertNotNull(EngineStub.take("WebViewImpl.nativeEvent(5, 2)"));
        View closeButton = ((FrameLayout) layout.getChildAt(1)).getChildAt(0);
        closeButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        closeButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertNotNull(EngineStub.take("WebViewImpl.nativeEvent(5, 2)"));

        WebViewImpl.callJs(param, "onScore", "it's 7".getBytes());
        assertEquals("javascript:onScore('it\\u0027s 7')", shadow.getLastEvaluatedJavascript());
        WebViewImpl.callJs(param, "onScore", new byte[0]);
        assertEquals("javascript:onScore('');", shadow.getLastEvaluatedJavascript());

        WebViewImpl.close(param);
        assertNull(param.layout);
        assertEquals(0, layout.getChildCount());

        // The engine's close, then a setVisible, both posted from its render thread.
        WebViewImpl.loadUrl(param, "https://game.test/page");
        Thread engine = new Thread(() -> {
            WebViewImpl.close(param);
            WebViewImpl.setVisible(param, true);
        }, "RenderThread");
        engine.start();
        engine.join();
        ShadowLooper.idleMainLooper();
        assertNull(param.layout);
    }
}
