/*
 * Shows one http or https page, taken from the launching intent's data, inside an EmbeddedWebView
 * and acts as that view's callback. Each resource load shows a progress bar and starts a timer
 * that polls the view's progress until it reaches 100. Visibility changes go through a handler to
 * the main thread. A short back press steps through history, and a long one asks before closing.
 * The options menu hands the current URL to another app.
 */
package org.norlara.meridianprc.internet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import java.util.Timer;
import java.util.TimerTask;

import org.norlara.meridianprc.R;
import org.norlara.meridianprc.core.Utils;
import org.norlara.meridianprc.external.AnalyticsManager;

public class WebBrowserActivity extends Activity implements EmbeddedWebView.IEmbeddedWebViewCallback {

    /**
     * Message codes for mHandler, so the timer thread can have the bar's visibility changed on the
     * thread that owns the views.
     */
    protected static final int SHOW_PROGRESS = 0;
    protected static final int HIDE_PROGRESS = 1;

    protected EmbeddedWebView _webview;

    protected ProgressBar _progress;

    /**
     * One poll timer at a time: it is replaced on each resource load and cancelled in onDestroy.
     */
    protected Timer mProgressTimer;

    /**
     * Kept so both key handlers can tell whether the confirmation is already showing.
     */
    protected AlertDialog mBackConfirm;

    protected Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_PROGRESS:
                    _progress.setVisibility(View.VISIBLE);
                    break;
                case HIDE_PROGRESS:
                    _progress.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.webbrowser);
        // The title joins the app name and the version name with a single space.
        setTitle(new StringBuilder(getString(R.string.app_name)).append(" ").append(Utils.getVersionName(getApplicationContext(), getClass())).toString());

        _webview = (EmbeddedWebView) findViewById(R.id.webview);
        // Registered before loading, so the first resource loads already reach
        // onWebViewLoadResource.
        _webview.setCaller(this);
        Uri data = getIntent().getData();
        String scheme = data.getScheme();
        // The scheme test ignores case, so "HTTPS" is accepted. Any other scheme closes the
        // activity without loading anything.
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            _webview.loadUrl(data.toString());
        } else {
            finish();
        }

        _progress = (ProgressBar) findViewById(R.id.web_progress);
        _progress.setProgress(0);

        AnalyticsManager.trackPageView(getApplicationContext(), "/activity/WebBrowser");
    }

    @Override
    protected void onDestroy() {
        // Clears the cache including disk files, then stops the poll timer so it no longer reads
        // the view after the activity is gone.
        _webview.clearCache(true);
        if (mProgressTimer != null)
            mProgressTimer.cancel();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always reported as consumed on key down, so the default Activity handling of the
        // down event does not run.
        boolean ret = true;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // A back key held for more than 1000 ms asks for confirmation before closing, once
                // while the question is up. A short press does nothing here and is handled on key up.
                if (SystemClock.uptimeMillis() - event.getDownTime() > 1000L && (mBackConfirm == null || !mBackConfirm.isShowing())) {
                    AlertDialog.Builder b = new AlertDialog.Builder(this);
                    b.setTitle(R.string.finish_web_view);
                    b.setMessage(R.string.back_confirm);
                    b.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    // With no listener, "no" just dismisses the dialog.
                    b.setNegativeButton(R.string.no, null);
                    // The shown dialog is kept so that repeated key-down events while the key
                    // stays held do not open a second one.
                    mBackConfirm = b.show();
                }
                break;

            default:
                ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Keys other than back are reported as not handled.
        boolean ret = false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back steps through the page history first. It closes the activity only when
                // there is nothing left to go back to. While the confirmation is up, it does neither.
                if (mBackConfirm != null && mBackConfirm.isShowing()) {
                    ret = true;
                } else if (_webview.canGoBack()) {
                    _webview.goBack();
                    ret = true;
                } else {
                    finish();
                    ret = true;
                }
                break;
        }

        return ret;
    }

    @Override
    public void onWebViewLoadResource(WebView view, String url) {
        // Sent on every resource load, so a page with many resources sends many show messages. The
        // bar stays up until a poll sees 100.
        mHandler.sendEmptyMessage(SHOW_PROGRESS);

        // Polls the WebView progress straight away and then every 700 ms. Once it reaches 100, the
        // task hides the bar and cancels itself. Each load replaces the previous poll's timer, and
        // onDestroy stops the last one.
        if (mProgressTimer != null)
            mProgressTimer.cancel();
        mProgressTimer = new Timer();
        mProgressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer's own thread. Only the visibility change is handed to
                // mHandler.
                _progress.setProgress(_webview.getProgress());
                if (_webview.getProgress() >= 100) {
                    mHandler.sendEmptyMessage(HIDE_PROGRESS);
                    // Cancels only this task. The timer itself stays in mProgressTimer until the
                    // next load or onDestroy cancels it.
                    cancel();
                }
            }
        }, 0, 700);
    }

    /**
     * Nothing to do here: the bar is hidden by the progress poll, not by this callback.
     */
    @Override
    public void onPageFinished(WebView view, String url) {

    }

    private static final int MENU_SHOW_IN_BROWSER = 0;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // onMenuItemSelected matches on the item id MENU_SHOW_IN_BROWSER.
        menu.add(0, MENU_SHOW_IN_BROWSER, 0, R.string.browser);

        menu.findItem(MENU_SHOW_IN_BROWSER).setIcon(R.drawable.menu_browser);

        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
            case (MENU_SHOW_IN_BROWSER):
                try {
                    // Builds an ACTION_VIEW intent for the current URL so the system chooses
                    // another app to show it. A NullPointerException while building or starting it
                    // becomes an "Invalid URL." toast. Other exceptions are not caught here.
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    intent.setData(Uri.parse(_webview.getUrl()));
                    startActivity(intent);
                } catch (NullPointerException e) {
                    Utils.showToast(this, "Invalid URL.");
                }
                ret = true;
                break;
            default:
                ret = super.onMenuItemSelected(featureId, item);
                break;
        }
        return ret;
    }

}
