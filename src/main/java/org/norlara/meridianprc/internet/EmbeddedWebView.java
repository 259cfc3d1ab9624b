/*
 * Wraps a WebView with JavaScript on, built-in zoom and a 14-point default font, and forwards each
 * resource load and each finished page to a single registered callback. All three constructors run
 * the same setup, which installs the inner client. A long press asks the WebView for the URL of
 * the touched image. The reply comes back as a message to the private handler, which loads that
 * URL into this same view.
 */
package org.norlara.meridianprc.internet;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class EmbeddedWebView extends WebView implements View.OnLongClickListener {
    private static final int MSG_REQUEST_IMAGE_REF = 0;

    private EmbeddedWebViewClient mClient;
    /**
     * Null until setCaller is called. The client skips forwarding while it is null, so events
     * before registration are dropped.
     */
    private IEmbeddedWebViewCallback mCaller;

    public interface IEmbeddedWebViewCallback {
        void onPageFinished(WebView view, String url);

        void onWebViewLoadResource(WebView view, String url);
    }

    /**
     * Constructor called from XML
     * 
     * @param context
     * @param attrs
     * @param defStyle
     */
    public EmbeddedWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Constructor called from XML
     * 
     * @param context
     * @param attrs
     */
    public EmbeddedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Constructor called from java code
     * 
     * @param context
     */
    public EmbeddedWebView(Context context) {
        super(context);
        init();
    }

    private void init() {
        mClient = new EmbeddedWebViewClient();
        setWebViewClient(mClient);
        getSettings().setJavaScriptEnabled(true);
        setOnLongClickListener(this);
    }

    public void setCaller(IEmbeddedWebViewCallback caller) {
        mCaller = caller;
    }

    /**
     * WebViewClient subclass that forwards resource loads and finished pages
     * to the caller.
     */
    private class EmbeddedWebViewClient extends WebViewClient {
        /**
         * As an inner class it calls the enclosing view's getSettings, so these settings apply to
         * the EmbeddedWebView being set up.
         */
        public EmbeddedWebViewClient() {
            getSettings().setBuiltInZoomControls(true);
            getSettings().setDefaultFontSize(14);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
            if (mCaller != null) {
                mCaller.onWebViewLoadResource(view, url);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (mCaller != null) {
                mCaller.onPageFinished(view, url);
            }
        }

    }

    /**
     * Bound to the looper of the thread that constructs the view. The reply to requestImageRef
     * carries the image URL under the "url" key of its data bundle.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REQUEST_IMAGE_REF:
                    loadUrl(msg.getData().getString("url"));
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Returns false so the long click is not consumed and other long-press handling still runs.
     */
    public boolean onLongClick(View v) {
        requestImageRef(Message.obtain(mHandler, MSG_REQUEST_IMAGE_REF));
        return false;
    }

}
