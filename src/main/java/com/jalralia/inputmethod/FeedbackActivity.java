/*
 * Shows a web survey at URL inside this screen. The screen stacks a top bar (back button, title,
 * open-in-browser button), a thin progress bar, a hidden error panel, and the WebView. The
 * WebViewClient keeps https navigation on the survey's own host inside the view and sends other
 * https main-frame links to an outside browser. onPageStarted starts a 35-second timeout on the
 * main-thread handler, and onPageFinished cancels it. failure() is reached from that timeout or
 * from a main-frame load or HTTP error; it sets the failed flag and shows the error panel. WebView
 * history is saved and restored when the activity is recreated, and back walks that history before
 * finishing.
 */
package com.jalralia.inputmethod;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

public final class FeedbackActivity extends Activity {
    static final String URL = "https://wj.qq.com/s2/28599326/0mlv/";
    /**
     * Bound to the main looper so the timeout callback runs on the UI thread, where failure() can
     * touch views.
     */
    private final Handler timer = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks cancels exactly the one that was posted.
     */
    private final Runnable timeout = this::failure;
    private WebView web;
    private ProgressBar progress;
    private LinearLayout error;
    /**
     * Cleared at every page start and set only by failure(). onPageFinished reads it so a finish
     * that follows a reported error leaves the panel showing.
     */
    private boolean failed;

    private TextView button(String title, Runnable action) {
        return Ui.button(this, title, action);
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Ui.color(this, Ui.PAPER));
        LinearLayout top = Ui.row(this);
        top.setPadding(Ui.dp(this, 8), 0, Ui.dp(this, 8), 0);
        top.addView(button("返回", this::back), new LinearLayout.LayoutParams(Ui.dp(this, 64), Ui.dp(this, 52)));
        TextView title = Ui.text(this, "问题反馈", 19, Ui.INK);
        title.setPadding(Ui.dp(this, 12), 0, 0, 0);
        top.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        top.addView(button("在浏览器中打开", this::browser),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, Ui.dp(this, 52)));
        root.addView(top);
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        root.addView(progress,
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 3)));
        error = Ui.column(this);
        error.setPadding(24, 24, 24, 24);
        error.addView(Ui.text(this, "问卷加载失败，请检查网络后重试。", 15, Ui.INK));
        // Retry reloads the survey start page, not the failed address. The next onPageStarted then
        // hides the panel again.
        error.addView(button("重试", () -> web.loadUrl(URL)));
        error.setVisibility(LinearLayout.GONE);
        root.addView(error);
        web = new WebView(this);
        // Zero height with weight 1 gives the WebView all the space left below the bar, progress
        // strip and error panel.
        root.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setGeolocationEnabled(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView source, int value) {
                progress.setProgress(value);
            }
        });
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView source, WebResourceRequest request) {
                Uri next = request.getUrl();
                // Only https on exactly this host, compared case-insensitively, loads in place; a
                // subdomain counts as a different host.
                if ("https".equals(next.getScheme()) && "wj.qq.com".equalsIgnoreCase(next.getHost())) {
                    return false;
                }
                // Returning true cancels the load in this view. So http links and any subframe
                // navigation off the host are dropped, and only https main-frame links reach the
                // browser.
                if (request.isForMainFrame() && "https".equals(next.getScheme())) {
                    open(next);
                }
                return true;
            }

            @Override public void onPageStarted(WebView source, String address, Bitmap icon) {
                failed = false;
                error.setVisibility(LinearLayout.GONE);
                progress.setVisibility(ProgressBar.VISIBLE);
                // Cancel first so that redirects, which start pages again, leave just one timeout
                // pending.
                timer.removeCallbacks(timeout);
                timer.postDelayed(timeout, 35_000);
            }

            @Override public void onPageFinished(WebView source, String address) {
                timer.removeCallbacks(timeout);
                progress.setVisibility(ProgressBar.GONE);
                if (failed) {
                    error.setVisibility(LinearLayout.VISIBLE);
                }
            }

            @Override public void onReceivedError(
                    WebView source, WebResourceRequest request, WebResourceError result) {
                if (request.isForMainFrame()) {
                    failure();
                }
            }

            @Override public void onReceivedHttpError(
                    WebView source, WebResourceRequest request, WebResourceResponse result) {
                // Statuses below 400 are ignored, and only main-frame responses count, so a
                // failing image or script does not show the panel.
                if (request.isForMainFrame() && result.getStatusCode() >= 400) {
                    failure();
                }
            }
        });
        setContentView(root);
        // Pads the whole column by the system bars, display cutout and keyboard. API 30 and later
        // use typed insets; older releases fall back to the system-window insets. The insets are
        // returned, not consumed.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets bars = insets.getInsets(
                        WindowInsets.Type.systemBars()
                                | WindowInsets.Type.displayCutout()
                                | WindowInsets.Type.ime());
                root.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            } else {
                root.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            }
            return insets;
        });
        // Asks for an insets pass now, so the padding is applied without waiting for a later
        // layout change.
        root.requestApplyInsets();
        // restoreState returns null when the bundle holds no usable WebView state, so a fresh
        // launch or a failed restore loads the start page.
        if (saved == null || web.restoreState(saved) == null) {
            web.loadUrl(URL);
        }
    }

    private void failure() {
        failed = true;
        timer.removeCallbacks(timeout);
        progress.setVisibility(ProgressBar.GONE);
        error.setVisibility(LinearLayout.VISIBLE);
    }

    private void browser() {
        open(Uri.parse(URL));
    }

    private void open(Uri address) {
        try {
            // The browsable category limits matching to activities that accept links opened from a
            // browser.
            startActivity(new Intent(Intent.ACTION_VIEW, address)
                    .addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException ignored) {
            // Reached when no app can handle the link; the user gets a toast instead of a crash.
            Toast.makeText(this, AppText.get(this, "没有可用的浏览器"), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shared by the top-bar button and the system back key, so both step back through page history
     * first.
     */
    private void back() {
        if (web.canGoBack()) {
            web.goBack();
        } else {
            finish();
        }
    }

    @Override public void onBackPressed() {
        back();
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        // Puts the WebView's history in the bundle that onCreate later passes to restoreState.
        web.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override protected void onDestroy() {
        // A null token removes every pending callback, so the timeout cannot fire on views after
        // the WebView is destroyed.
        timer.removeCallbacksAndMessages(null);
        web.destroy();
        super.onDestroy();
    }
}
