/*
 * Hosts an embedded web view for native code. A caller gets a WebViewParam from create and records
 * options through the static setters. loadUrl then builds a fresh WebView on the UI thread inside
 * a full-screen FrameLayout padded to the requested rectangle, with an optional close button and a
 * spinning loading overlay. Load results, close requests and page script calls go back through
 * onWebViewEvent and onJsCall, which post to the render thread before entering native code.
 * Native-to-page calls go through callJs on the UI thread. Setters only store values until the
 * next load, while setRect, setVisible and close act on views already built.
 */
package com.lanveria.engine.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class WebViewImpl {
    /**
     * A single outer instance is needed because the nested classes are inner (non-static) classes,
     * so the static entry points must create them through an enclosing object.
     */
    static private WebViewImpl s_Impl = new WebViewImpl();

    /**
     * Event codes passed to nativeEvent: 0 after a page finishes loading, 1 when the WebView
     * reports a load error, 2 when the page or the close button asks to close.
     */
    private static final int EVENT_LOAD_SUCCESS = 0;
    private static final int EVENT_LOAD_FAILED = 1;
    private static final int EVENT_CLOSE = 2;

    /**
     * Both native methods are called only from Runnables posted to the render thread by
     * onWebViewEvent and onJsCall.
     */
    static native void nativeEvent(int id, int cmd);
    static native void nativeJsCall(int id, byte [] data);

    /**
     * Per-view state shared by every piece: the native id, the rectangle in screen pixels, the
     * recorded options, and the live views, which stay null until a load builds them and become
     * null again on close.
     */
    public class WebViewParam {
        public int id;

        public int x;
        public int y;

        public int width;
        public int height;

        /**
         * Zero or negative means no close button; 1 puts it at the top-left corner and any other
         * positive value at the top-right.
         */
        public int closeBtnPos = -1;

        // 关闭按钮相关资源
        public String closeBtnImageFile;
        /**
         * Button size in pixels; half of each is also used as an inset around the web view, so the
         * button overhangs its corner.
         */
        public int closeBtnW;
        public int closeBtnH;

        public boolean hasLoadingBar = false;

        public String loadingBarImageFile;
        public int loadingBarImageW;
        public int loadingBarImageH;
        public String loadingBarText;

        // 读取缓存
        public boolean enableCache = false;

        // 是否允许历史前进后退
        public boolean enableBackOrForward = false;
        public boolean enableBackKey = false;

        // 是否需要滚动条
        public boolean enableVScroll = true;
        public boolean enableHScroll = false;

        /**
         * Stored as an ARGB int and converted by getBackgroundRGB when a load applies it.
         */
        public int backgroundColor = Color.WHITE;

        // 载入的URL
        public String url;
        public WebView webview = null;
        public FrameLayout layout = null;
        public FrameLayout childLayout = null;

        public JsInterface jsObj;
        public LoadingView loadingView;
        public ButtonView buttonView;

        /**
         * Any negative value returns 0. Otherwise the hex form is left-padded to six digits, or
         * cut to its first six, and parsed as #RRGGBB, which Color.parseColor makes fully opaque.
         * For example, 0x00FF00 gives "ff00", padded to "00ff00", an opaque green.
         */
        public int getBackgroundRGB(){
            int rgb = 0;
            if (backgroundColor >= 0) {
                String s = Integer.toHexString(backgroundColor);
                if (s.length() <= 6) {
                    while (s.length() < 6) {
                        s = "0" + s;
                    }
                }
                else{
                    s = s.substring(0, 6);
                }
                rgb = Color.parseColor("#" + s);
            }
            return rgb;
        }

        /**
         * Each param owns one bridge object and one of each overlay for its whole life, and these
         * are reused across loads.
         */
        public WebViewParam() {
            jsObj = WebViewImpl.this.createJS(this);
            loadingView = WebViewImpl.this.createLoadingView();
            buttonView = WebViewImpl.this.createButtonView();
        }

        /**
         * Precondition: webview must already be set, as _loadUrl does before calling this. A
         * second call is ignored while a layout exists.
         */
        public void createLayout() {
            if (null == layout) {
                layout = new FrameLayout(Device.getActivity());

                Display display = Device.getActivity().getWindowManager().getDefaultDisplay();
                Point point = new Point();
                display.getSize(point);
                int sw = point.x;
                int sh = point.y;
                // The frame fills the screen and its padding places the content at the rectangle.
                // For example, a 1080x1920 screen with x=100, y=200, width=800, height=600 gives
                // right padding 1080-800-100=180 and bottom padding 1920-600-200=1120.
                layout.setPadding(x, y, sw - width - x, sh - height - y);

                Device.getActivity().addContentView(layout, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                ));

                // With a close button, the web view sits in an extra frame inset by half the
                // button size on every side, leaving room for the button drawn over the corner.
                if (closeBtnPos > 0) {
                    childLayout = new FrameLayout(Device.getActivity());
                    childLayout.setPadding(closeBtnW / 2, closeBtnH / 2, closeBtnW / 2, closeBtnH / 2);

                    layout.addView(childLayout);
                    childLayout.addView(webview, new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                    ));
                }
                else {
                    layout.addView(webview, new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                    ));
                }
            }
        }

        /**
         * The layout was attached with addContentView, so its parent is the activity content view.
         * The WebView is destroyed and all view references are cleared, so a later load must build
         * everything again.
         */
        public void destroyLayout() {
            if (null != layout) {
                layout.removeAllViews();
                ((ViewGroup) layout.getParent()).removeView(layout);
                webview.setVisibility(View.GONE);
                webview.destroy();

                webview = null;
                layout = null;
                childLayout = null;
            }
        }

        /**
         * Re-applies the padding after setRect has changed the rectangle. It does nothing before
         * the first load or after close.
         */
        public void resetLayout() {
            if (null != layout) {
                Display display = Device.getActivity().getWindowManager().getDefaultDisplay();
                Point point = new Point();
                display.getSize(point);
                int sw = point.x;
                int sh = point.y;
                layout.setPadding(x, y, sw - width - x, sh - height - y);
                if (null != childLayout) {
                    childLayout.setPadding(closeBtnW / 2, closeBtnH / 2, closeBtnW / 2, closeBtnH / 2);
                }
            }
        }
    }

    /**
     * Bridge registered under the name lanveria_webview. Page script invokes call and close on a
     * WebView bridge thread, so they only forward to helpers that post to the render thread.
     */
    public class JsInterface {
        private WebViewParam param = null;

        public JsInterface(WebViewParam wvp) {
            param = wvp;
        }

        @JavascriptInterface
        public void call(String data) {
            onJsCall(param.id, data);
        }

        @JavascriptInterface
        public void close() {
            onWebViewEvent(param.id, EVENT_CLOSE);
        }

        public void callJs(String func, String data) {
            if (null != param.webview && null != func && func.length() > 0) {
                final String run_js;

                if (null == data || data.length() == 0)
                    run_js = "javascript:" + func + "('');";
                else
                    run_js = "javascript:"+func+"("+toJsStringLiteral(data)+")";

                // evaluateJavascript exists from KitKat on; older versions run the same
                // javascript: URL through loadUrl.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    param.webview.evaluateJavascript(run_js, null);
                }
                else {
                    param.webview.loadUrl(run_js);
                }
            }
        }

        /**
         * Adds a script element to the current page's head defining native_call and native_close,
         * which forward to the bridge. A new page loses it, which is why onPageFinished calls this
         * after every load.
         */
        public void inject() {
            final String METHOD = "javascript:(function() {" +
                    "var parent = document.getElementsByTagName('head').item(0);" +
                    "var script = document.createElement('script');" +
                    "script.type = 'text/javascript';" +
                    "script.innerHTML = '"+
                    "function native_call(stringData){" +
                    "lanveria_webview.call(stringData);}" +
                    " function native_close(){" +
                    "lanveria_webview.close();}';" +
                    "parent.appendChild(script);" +
                    "})()";

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                param.webview.evaluateJavascript(METHOD, null);
            }
            else {
                param.webview.loadUrl(METHOD);
            }
        }
    }

    /**
     * Centered spinning image with optional text shown over the page while it loads; a non-null
     * rootLayout means the overlay is showing.
     */
    public class LoadingView {
        private RelativeLayout rootLayout = null;

        public void create(WebViewParam param) {
            // Built only when the frame exists and no overlay is showing, so repeated calls add at
            // most one.
            if (null == rootLayout && null != param.layout) {
                rootLayout = new RelativeLayout(Device.getActivity());

                rootLayout.setLayoutParams(new ViewGroup.LayoutParams(
                        param.width,
                        param.height
                ));

                rootLayout.setBackgroundColor(Color.TRANSPARENT);

                param.layout.addView(rootLayout);

                LinearLayout layout = new LinearLayout(Device.getActivity());

                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT
                );
                lp.addRule(RelativeLayout.CENTER_IN_PARENT);

                layout.setLayoutParams(lp);
                layout.setOrientation(LinearLayout.HORIZONTAL);
                layout.setBackgroundColor(Color.TRANSPARENT);
                layout.setGravity(Gravity.CENTER);

                rootLayout.addView(layout);

                Drawable progress = Drawable.createFromPath(param.loadingBarImageFile);

                ImageView loadingmorepic = new ImageView(Device.getActivity());
                loadingmorepic.setLayoutParams(new ViewGroup.LayoutParams(
                        param.loadingBarImageW,
                        param.loadingBarImageH
                ));
                loadingmorepic.setImageDrawable(progress);

                // Makes one full turn about the image centre every 1000 ms, linear and repeated
                // until the view is removed.
                RotateAnimation _anim = new RotateAnimation(
                        0,360,
                        Animation.RELATIVE_TO_SELF,0.5f,
                        Animation.RELATIVE_TO_SELF,0.5f
                );

                _anim.setInterpolator(new LinearInterpolator());
                _anim.setRepeatCount(Animation.INFINITE);
                _anim.setDuration(1000);
                loadingmorepic.setAnimation(_anim);
                loadingmorepic.startAnimation(_anim);

                layout.addView(loadingmorepic);

                if (null != param.loadingBarText && param.loadingBarText.length() > 0) {
                    TextView loadingMoreText = new TextView(Device.getActivity());
                    loadingMoreText.setText(param.loadingBarText);

                    loadingMoreText.setTextAppearance(Device.getActivity(), android.R.style.TextAppearance_Medium);

                    layout.addView(loadingMoreText);
                }
            }
        }

        /**
         * Clearing rootLayout is what lets a later create build the overlay again.
         */
        public void destroy( WebViewParam param) {
            if (null != rootLayout) {
                if (null != param.layout) {
                    param.layout.removeView(rootLayout);
                }
                rootLayout = null;
            }
        }

        /**
         * Rebuilds at the new size only when the overlay is currently showing; once a page has
         * finished, it stays gone.
         */
        public void reset(WebViewParam param) {
            if (null != rootLayout) {
                destroy( param);
                create( param);
            }
        }
    }

    /**
     * Close button overlay. It is a child of the outer frame added after the web view, so it draws
     * on top.
     */
    public class ButtonView {
        private FrameLayout rootLayout = null;

        public void create(final WebViewParam param) {
            if (param.closeBtnPos > 0 && null == rootLayout && null != param.layout) {
                rootLayout = new FrameLayout(Device.getActivity());

                final ImageView btnClose = new ImageView(Device.getActivity());
                btnClose.setImageDrawable(Drawable.createFromPath(param.closeBtnImageFile));

                // Padding pushes the button into a corner of the rectangle. With pos 1 it stays
                // top-left; otherwise a left padding of width minus button width puts it
                // top-right, e.g. 800-60=740.
                if (1 == param.closeBtnPos) {
                    rootLayout.setPadding(0, 0, param.width - param.closeBtnW, param.height - param.closeBtnH);
                }
                else {
                    rootLayout.setPadding(param.width - param.closeBtnW, 0, 0, param.height - param.closeBtnH);
                }

                // Returning true claims the whole gesture, so the button also sees the later UP or
                // CANCEL. It is tinted grey while pressed, and only UP sends the close event; the
                // view itself is not removed here.
                btnClose.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                btnClose.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
                                break;
                            case MotionEvent.ACTION_UP:
                                btnClose.setColorFilter(null);
                                onWebViewEvent(param.id, EVENT_CLOSE);
                                break;
                            case MotionEvent.ACTION_CANCEL:
                                btnClose.setColorFilter(null);
                                break;
                        }
                        return true;
                    }
                });

                rootLayout.addView(btnClose);
                param.layout.addView(rootLayout);
            }
        }

        public void destroy(WebViewParam param) {
            if (null != rootLayout) {
                if (null != param.layout) {
                    param.layout.removeView(rootLayout);
                }
                rootLayout = null;
            }
        }
    }

    /**
     * Factories used by the WebViewParam constructor; each returns a new object bound to the outer
     * instance.
     */
    public WebViewParam createParam() {
        return new WebViewParam();
    }

    public JsInterface createJS(WebViewParam param) {
        return new JsInterface(param);
    }

    public LoadingView createLoadingView() {
        return new LoadingView();
    }

    public ButtonView createButtonView() {
        return new ButtonView();
    }

    /**
     * Posts to the render thread so nativeEvent is not entered from the UI thread or a bridge
     * thread; id and cmd are captured in the Runnable.
     */
    private static void onWebViewEvent(final int id, final int cmd) {
        Device.getInstance().runOnRenderThread(new Runnable() {
            public void run() {
                nativeEvent(id, cmd);
            }
        });
    }


    private static String toJsStringLiteral(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 16);
        sb.append('\'');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == ' ' || c == '_' || c == '-' || c == '.' || c == ',' || c == ':') {
                sb.append(c);
            }
            else {
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                for (int k = hex.length(); k < 4; k++) {
                    sb.append('0');
                }
                sb.append(hex);
            }
        }
        sb.append('\'');
        return sb.toString();
    }

    /**
     * The string is encoded with the platform default charset before posting, so the render thread
     * receives a finished byte array.
     */
    private static void onJsCall(final int id, String data) {
        final byte [] _data = data.getBytes();
        Device.getInstance().runOnRenderThread(new Runnable() {
            public void run() {
                nativeJsCall(id, _data);
            }
        });
    }

    /**
     * Only records the id and rectangle; no view exists until loadUrl.
     */
    static public WebViewParam create(int _id, int x, int y, int width, int height) {
        WebViewParam param = s_Impl.createParam();

        param.id = _id;

        param.x = x;
        param.y = y;

        param.width = width;
        param.height = height;

        return param;
    }

    /**
     * Like the other setters, this only stores the value; it takes effect at the next loadUrl.
     */
    static public void setBackgroundColor(final WebViewParam param, int color) {
        param.backgroundColor = color;
    }

    static public void enableBackOrForward(final WebViewParam param, boolean _enable) {
        param.enableBackOrForward = _enable;
    }

    static public void enableBackKey(final WebViewParam param, boolean _enable) {
        param.enableBackKey = _enable;
    }

    /**
     * The horizontal flag comes first, then the vertical one.
     */
    static public void enableScrollBar(final WebViewParam param, boolean _h, boolean _v) {
        param.enableHScroll = _h;
        param.enableVScroll = _v;
    }

    static public void enableCache(final WebViewParam param, boolean _enable) {
        param.enableCache = _enable;
    }

    /**
     * Stores the spinner image path, its size in pixels, and optional caption text shown beside
     * it.
     */
    static public void enableLoadingDialog(final WebViewParam param, String loadingBarImageFile, int loadingBarImageW, int loadingBarImageH, String loadingBarText) {
        param.hasLoadingBar = true;

        param.loadingBarImageFile = loadingBarImageFile;
        param.loadingBarImageW = loadingBarImageW;
        param.loadingBarImageH = loadingBarImageH;
        param.loadingBarText = loadingBarText;
    }

    @SuppressLint("SetJavaScriptEnabled")
	static public void _loadUrl(final WebViewParam param, final String _url) {
        param.buttonView.destroy(param);
        param.loadingView.destroy(param);
        param.destroyLayout();

        final WebView webview = new WebView(Device.getActivity()) {
            long lastTime = 0;
            @Override
            public boolean onKeyDown(int keyCode, KeyEvent event) {
                // Back goes to the previous page only when both back/forward and the back key are
                // enabled and history exists; otherwise the key takes the default path.
                if (keyCode == KeyEvent.KEYCODE_BACK
                            && Device.getActivity().getWindow().getDecorView().getRootView() != null
                            && param.enableBackOrForward && param.enableBackKey
                            && null != param.webview && param.webview.canGoBack()) {
                    param.webview.goBack();
                    return true;
                }
                return super.onKeyDown(keyCode, event);
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // A DOWN within 500 ms of the last accepted DOWN is dropped. lastTime moves only
                // on accepted ones, so DOWNs at 1000, 1300 and 1600 ms give accept, drop (300 ms),
                // accept (600 ms).
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    long currentTime = System.currentTimeMillis();
                    if (currentTime - lastTime < 500) {
                        // 忽略距上次按下不足500毫秒的按下事件
                        return false;
                    }
                    lastTime = currentTime;
                }
                return super.onTouchEvent(event);
            }
        };

        param.webview = webview;
        param.url = _url;

        webview.setHorizontalScrollBarEnabled(param.enableHScroll);
        webview.setVerticalScrollBarEnabled(param.enableVScroll);
        webview.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webview.setBackgroundColor(param.getBackgroundRGB());

        WebSettings webSettings = webview.getSettings();
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);

        // With caching on, app cache files go to the app's private "cache" directory, and
        // LOAD_DEFAULT lets valid cached content be used.
        if (param.enableCache) {
            webSettings.setAppCacheEnabled(true);

            String appCacheDir = Device.getActivity().getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath();
            webSettings.setAppCachePath(appCacheDir);

            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        }
        else {
            webSettings.setAppCacheEnabled(false);
        }

        webSettings.setSupportZoom(false);    //webview缩放
        webSettings.setJavaScriptEnabled(true);   //开启 JavaScript 支持
        // Exposes jsObj to page script under the name used by the injected native_call and
        // native_close functions.
        webview.addJavascriptInterface(param.jsObj, "lanveria_webview");

        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webSettings.setDefaultTextEncodingName("UTF-8");

        // Order matters: the frame must exist before the overlays can attach, and the loading
        // overlay is added last so it sits above the button.
        param.createLayout();
        param.buttonView.create(param);
        param.loadingView.create(param);

        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                super.onPageStarted(webView, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Clearing history when back/forward is off keeps canGoBack false, so the back key
                // handler never navigates.
                if (!param.enableBackOrForward) {
                    webview.clearHistory();
                }

                param.jsObj.inject();

                param.loadingView.destroy(param);

                // Focus lets key events such as back reach this WebView's onKeyDown.
                if (view.getVisibility() == View.VISIBLE) {
                    view.requestFocus();
                }

                onWebViewEvent(param.id, EVENT_LOAD_SUCCESS);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
                // Returning false lets the WebView follow links itself instead of handing them to
                // another app.
                return false;
            }

            // Error path: removes the spinner and reports the failure to native code.
            @Override
            public void onReceivedError(WebView webView, int i, String s, String s2) {
                param.loadingView.destroy(param);
                onWebViewEvent(param.id, EVENT_LOAD_FAILED);
            }
        });

        webview.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Warnings and errors from page script go to the log under the "Device" tag;
                // returning false keeps the WebView's default console handling.
                if(ConsoleMessage.MessageLevel.ERROR == consoleMessage.messageLevel()
                        || ConsoleMessage.MessageLevel.WARNING == consoleMessage.messageLevel()){
                    Log.e("Device", String.format("%s source(%s) line(%d)",
                            consoleMessage.message() , consoleMessage.sourceId() , consoleMessage.lineNumber()));
                }
                return false;
            }
        });

        webview.setVisibility(View.VISIBLE);
        webview.loadUrl(_url);
    }

    /**
     * The fields change at once on the caller's thread, and the views are adjusted on the UI
     * thread only if a layout exists. The button is rebuilt because its padding depends on width
     * and height.
     */
    static public void setRect(final WebViewParam _param, final int x, final int y, final int width, final int height) {
        _param.x = x;
        _param.y = y;

        _param.width = width;
        _param.height = height;

        if (null != _param.layout) {
            Device.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    _param.resetLayout();
                    _param.loadingView.reset(_param);
                    _param.buttonView.destroy(_param);
                    _param.buttonView.create(_param);
                }
            });
        }
    }

    /**
     * pos 1 means top-left, other positive values top-right, and zero or less no button; applied
     * at the next load.
     */
    static public void enableCloseButton(final WebViewParam param, int pos, String file, int w, int h) {
        param.closeBtnPos = pos;

        // 关闭按钮相关资源
        param.closeBtnImageFile = file;
        param.closeBtnW = w;
        param.closeBtnH = h;
    }

    static public void loadUrl(final WebViewParam _param, final String _url) {
        Device.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                _loadUrl(_param, _url);
            }
        });
    }

    /**
     * Overlays are destroyed before the layout so their rootLayout fields are cleared; otherwise
     * create would treat them as still showing after the next load.
     */
    static public void close(final WebViewParam _param) {
        Device.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                _param.loadingView.destroy(_param);
                _param.buttonView.destroy(_param);
                _param.destroyLayout();
            }
        });
    }

    /**
     * INVISIBLE hides the views but keeps the WebView and its page. Nothing is posted before the
     * first load.
     */
    static public void setVisible(final WebViewParam _param, final boolean _visible) {
        if(_param.layout != null) {
            Device.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // A close posted before this task may have taken the layout away already.
                    if (_param.layout != null) {
                        _param.layout.setVisibility( _visible ? FrameLayout.VISIBLE : FrameLayout.INVISIBLE );
                    }
                }
            });
        }
    }

    /**
     * Bytes are decoded with the platform default charset on the caller's thread, then the call
     * runs on the UI thread, where the WebView must be used.
     */
    static public void callJs(final WebViewParam _param, final String _func, byte[] _data) {
        final String _data_string = new String(_data);
        Device.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                _param.jsObj.callJs(_func, _data_string);
            }
        });
    }
}
