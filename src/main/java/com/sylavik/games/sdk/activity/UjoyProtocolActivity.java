/*
 * Shows a web page from the "webUrl" intent extra in a WebView with a title bar and loading
 * overlay, and doubles as a payment page when the address begins with the payhub prefix. onCreate
 * reads the address, sets pay mode, configures the WebView and starts loading. The page client
 * hides the overlay and shows the page title on finish, and sends mailto links to sendMailIntent.
 * Both the back key and the title back button go through handleBack. In pay mode, handleBack
 * reports the result through the AppContext pay callback when the screen closes.
 */
package com.sylavik.games.sdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.sylavik.games.sdk.R;
import com.sylavik.games.sdk.pay.AppContext;

import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UjoyProtocolActivity extends BaseActivity {
    /**
     * Start address read from the intent; handleBack compares the current page with it to tell
     * whether the user has moved away from the first page.
     */
    public String url;
    /**
     * Set once in onCreate; it picks network-first caching and makes back close the screen and
     * report a pay result instead of stepping back in history.
     */
    public boolean payMode;
    public WebView webView;
    public View loadingView;



    @Override
    public void onBackPressed() {
        handleBack();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ImageView imageView = findViewById(R.id.ujoy_title_iv);
        TextView titleText = findViewById(R.id.ujoy_title_tv);
        imageView.setVisibility(View.GONE);

        webView = findViewById(R.id.ujoy_webview);
        loadingView = findViewById(R.id.ujoy_loading_layout);

        final ImageView backView = findViewById(R.id.ujoy_title_back);

        Bundle bundle = getIntent().getExtras();
        // A missing extra gives an empty string, which never turns on pay mode.
        url = bundle.getString("webUrl", "");
        if (url.startsWith("https://payhub")) {
            payMode = true;
        }
        loadingView.setVisibility(View.VISIBLE);
        backView.setOnClickListener(v -> handleBack());

        WebSettings webSettings = webView.getSettings();
        //支持javascript
        webSettings.setDomStorageEnabled(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setDatabaseEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        // Pay pages always go through normal HTTP caching, while other pages use cached copies
        // even when stale and only hit the network on a cache miss.
        webSettings.setCacheMode(payMode ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadsImagesAutomatically(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The overlay made visible in onCreate stays up until the first page finishes, and
                // later pages never show it again.
                getLoadingView(UjoyProtocolActivity.this).setVisibility(View.GONE);
                String title = view.getTitle();
                // An empty or missing title leaves the title view as the layout set it.
                if (!TextUtils.isEmpty(title)) {
                    titleText.setVisibility(View.VISIBLE);
                    titleText.setText(title);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // A mailto link opens the mail app through sendMailIntent, but the method still
                // returns the default decision, so the WebView handles the request as well.
                if (request.getUrl().toString().startsWith("mailto:")) {
                    launchMailto(UjoyProtocolActivity.this, request.getUrl().toString());
                }
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
            }
        });
        webView.loadUrl(url);
    }

    public void handleBack() {
        // Before any page has loaded getUrl is null, so the start address stands in and counts as
        // being on the first page.
        String webUrl = webView.getUrl();
        if (webUrl == null) webUrl = url;
        // Stepping back in history happens only outside pay mode, with history present and a page
        // other than the start page showing.
        if (webView.canGoBack() && !webUrl.equals(url)) {
            if (!payMode) webView.goBack();
            else {

                // The WebView is destroyed before finish, so nothing can use it after this branch.
                webView.removeAllViews();
                webView.destroy();
                this.finish();
                // The result is picked in order: platform code "44" reports 1 with
                // "mobile_web_pay"; a current page on the payment site whose address contains
                // type=SUCCESS_URL reports 20 with "success"; any other pay page reports 1 with
                // "Cancel". Nothing is sent when no callback is set.
                if (payMode&&AppContext.getInstance().platformCode.equals("44")){
                    if (AppContext.getPayCallback() != null)
                        AppContext.getPayCallback().payFinish(
                                1,
                                "mobile_web_pay",
                                ""
                        );
                }else if (webUrl.startsWith("https://web.paysite.example")&&webUrl.contains("type=SUCCESS_URL")) {
                    if (AppContext.getPayCallback() != null)
                        AppContext.getPayCallback().payFinish(20, "success", "");
                }else if (payMode) {
                    if (AppContext.getPayCallback() != null) {
                        AppContext.getPayCallback().payFinish(1, "Cancel", "");
                    }
                }
            }
        } else {
            // Same close-and-report sequence as the pay branch, reached when there is no history
            // or the start page is showing.
            webView.removeAllViews();
            webView.destroy();
            this.finish();
            if (payMode&&AppContext.getInstance().platformCode.equals("44")){
                if (AppContext.getPayCallback() != null)
                    AppContext.getPayCallback().payFinish(
                            1,
                            "mobile_web_pay",
                            ""
                    );
            }else if (webUrl.startsWith("https://web.paysite.example")&&webUrl.contains("type=SUCCESS_URL")) {
                if (AppContext.getPayCallback() != null)
                    AppContext.getPayCallback().payFinish(20, "success", "");
            }
            else {
                if (payMode) {
                    if (AppContext.getPayCallback() != null) {
                        AppContext.getPayCallback().payFinish(1, "Cancel", "");
                    }
                }
            }
        }
    }

    /**
     * Puts the address under the "webUrl" key that onCreate reads.
     */
    public static void start(Activity activity, String url) {
        Intent intent = new Intent(activity, UjoyProtocolActivity.class);
        intent.putExtra("webUrl", url);
        activity.startActivity(intent);
    }

    /**
     * Static bridge so the anonymous WebViewClient can reach the instance mail helper.
     */
    public static void launchMailto(UjoyProtocolActivity activity, String url) {
        activity.sendMailIntent(url);
    }

    public static String getUrl(UjoyProtocolActivity activity) {
        return activity.url;
    }

    public static View getLoadingView(UjoyProtocolActivity activity) {
        return activity.loadingView;
    }

    @Override
    public int getLayoutId() {
        return R.layout.ujoy_activity_protocol;
    }

    // Splits a mailto link into address, subject and body and hands it to a mail app.
    public final void sendMailIntent(String emailUri) {
        // Decode errors and a missing mail app both end up in the catch, which only prints the
        // stack trace.
        try {
            // The whole link is decoded first, so percent-encoded subject and body text reach the
            // intent as plain text.
            String uri = URLDecoder.decode(emailUri, "utf-8");
            Pattern pattern = Pattern.compile("(mailto:[^?]*)(?:\\?subject=([\\S\\s]*?))?(?:[?&]body=([\\s\\S]*))?$");
            Matcher matcher = pattern.matcher(uri);
            // A link that does not match sends nothing.
            if (matcher.find()) {

                String email = matcher.group(1);
                String subject = matcher.group(2);
                String body = matcher.group(3);
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                // Only the address part becomes the SENDTO data; the subject and body go as
                // extras.
                intent.setData(Uri.parse(email));
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                intent.putExtra(Intent.EXTRA_TEXT, body);
                startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
