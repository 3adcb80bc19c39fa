/*
 * Shows a consent dialog whose HTML text links open the user agreement or privacy policy in a
 * bottom sheet WebView, and reports consent to JavaScript callers as result code 0 for agreed and
 * 1 for not. showAgreement builds the dialog and keeps it in agreementDialog until its dismiss
 * listener clears the field, and only then can a later call open a new one. Agreeing stores the
 * flag through PluginHelper and hands true to the ResultCallback. onAgree and onAgreeResult let a
 * JavaScript listener wait for consent that arrives later. The document pages load from a
 * configured URL or from locale-specific bundled assets, and fall back to the asset when loading
 * fails.
 */
package com.lt.plugin.agreement;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.Locale;

import agreementui.R;

import core.AgreementProvider;
import core.JsCallback;
import core.PluginActivity;
import core.PluginHelper;
import core.ResultCallback;

import dialogs.AppDialog;

import org.json.JSONObject;

public class Agreement implements AgreementProvider {

    private Dialog agreementDialog;
    private JsCallback listener;

    /**
     * Maps true to code 0 and false to code 1; agreed is unboxed, so it must not be null.
     */
    private static void sendResult(JsCallback listener, Boolean agreed) {
        PluginHelper.sendResult(agreed ? 0 : 1, "", listener);
    }

    private void onLinkClick(Context context, URLSpan link, View widget) {
        showAgreementPage(context, "agreement://".equals(link.getURL()));
    }

    /**
     * Clearing the field lets showAgreement build a dialog again, since it returns early while the
     * field is set.
     */
    private void onDialogDismiss(DialogInterface dialog) {
        agreementDialog = null;
    }

    /**
     * Both buttons share this handler and are told apart by view id. The dialog is dismissed
     * first, so the field is cleared before the process exits or the listener runs.
     */
    private void onAgreeClick(ResultCallback<Boolean> listener, Context context, View v) {
        if (agreementDialog != null && agreementDialog.isShowing()) agreementDialog.dismiss();
        if (v.getId() == R.id.disagree_btn) {
            // Disagreeing ends the whole process, so the listener never gets false from this path.
            System.exit(0);
        } else {
            // The flag is saved before the listener runs, so isAgreed already returns true inside
            // the callback.
            PluginHelper.setAgreed(context, true);
            if (listener != null) listener.onResult(true);
        }
    }

    private static void dismissSheet(BottomSheetDialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * Picks the asset name suffix. Language "zh" with country "CN" gives "-zh", "zh" with any
     * other country, including none, gives "-zh-tw", and every other or missing locale gives "".
     * For example, zh_TW turns the agreement asset into agreement-zh-tw.html.
     */
    private String getLocaleSuffix(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        if (locale == null) return "";
        String language = locale.getLanguage();
        if (TextUtils.isEmpty(language)) return "";
        if (language.startsWith("zh")) {
            String country = locale.getCountry();
            return "CN".equals(country) ? "-zh" : "-zh-tw";
        }
        return "";
    }

    private void showAgreementPage(Context context, boolean isAgreement) {
        final View contentView = View.inflate(context, R.layout.dialog_agreement_details, null);
        WebView webView = contentView.findViewById(R.id.web_view);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setDomStorageEnabled(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        // A non-empty string resource takes priority; an empty one falls back to the bundled asset
        // for the current locale.
        String url;
        if (isAgreement) {
            url = context.getString(R.string.url_agreement);
            if (TextUtils.isEmpty(url)) {
                url = "file:///android_asset/agreement" + getLocaleSuffix(context) + ".html";
            }
        } else {
            url = context.getString(R.string.url_privacy);
            if (TextUtils.isEmpty(url)) {
                url = "file:///android_asset/privacy" + getLocaleSuffix(context) + ".html";
            }
        }

        // A page that opens a new window gets a fresh WebView that never shows content itself.
        // Each navigation it sees is passed to the system as an ACTION_VIEW intent, so such links
        // open outside the app.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // Without a WebViewTransport there is nothing to attach a window to, so the
                // request is just consumed.
                if (resultMsg == null || !(resultMsg.obj instanceof WebView.WebViewTransport)) {
                    return true;
                }
                WebView newWebView = new WebView(view.getContext());
                newWebView.setWebViewClient(new WebViewClient() {
                    private void openExternal(Uri uri) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        try {
                            intent.setData(uri);
                            // Uses the outer context, not the new WebView's; a failing start, such
                            // as no app to handle the URI, is only logged.
                            context.startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    @SuppressWarnings("deprecation")
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        openExternal(Uri.parse(url));
                        return true;
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        openExternal(request.getUrl());
                        return true;
                    }
                });
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                // Sending the message hands the new WebView back to the engine, which then loads
                // the requested page into it.
                resultMsg.sendToTarget();
                return true;
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            // Always loads the bundled asset and ignores the configured URL, so a page that fails
            // online still shows the local text.
            private void reloadPage(WebView view) {
                String url = isAgreement
                        ? ("file:///android_asset/agreement" + getLocaleSuffix(context) + ".html")
                        : ("file:///android_asset/privacy" + getLocaleSuffix(context) + ".html");
                view.loadUrl(url);
            }

            @Override
            @SuppressWarnings("deprecation")
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The older callback has no frame information, so any error here reloads the
                // asset.
                reloadPage(view);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Errors on sub-resources such as images are ignored; only a failing main page
                // triggers the fallback.
                if (request.isForMainFrame()) reloadPage(view);
            }

            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Keeps link navigation inside this WebView instead of handing it to another app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                view.loadUrl(request.getUrl().toString());
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // An SSL error also replaces the page with the bundled asset.
                reloadPage(view);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                if (request.isForMainFrame()) reloadPage(view);
            }
        });

        webView.loadUrl(url);

        BottomSheetDialog dialog = new BottomSheetDialog(context);
        dialog.setContentView(contentView);
        // In landscape the sheet opens fully expanded instead of at its peek height.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        contentView.findViewById(R.id.close_btn).setOnClickListener(v -> dismissSheet(dialog, v));
        dialog.show();
    }

    /**
     * When data has an "agreed" key, its value is stored first, and optBoolean gives false for a
     * value it cannot read as a boolean. The reply then always reflects the stored flag: 0 for
     * agreed and 1 otherwise.
     */
    public void agreed(JSONObject data, PluginActivity host, JsCallback listener) {
        if (data != null && data.has("agreed")) {
            PluginHelper.setAgreed(host, data.optBoolean("agreed", false));
        }
        PluginHelper.sendResult(PluginHelper.isAgreed(host) ? 0 : 1, "", listener);
    }

    public void agreement(JSONObject data, PluginActivity host, JsCallback listener) {
        // If a consent dialog is already open, showAgreement returns at once and this listener
        // gets no result.
        showAgreement(host, agreed -> sendResult(listener, agreed));
    }

    /**
     * An already agreed user is answered at once with 0. Otherwise the listener is kept until
     * onAgreeResult and replaces any listener stored before.
     */
    public void onAgree(JSONObject data, PluginActivity host, JsCallback listener) {
        if (PluginHelper.isAgreed(host)) {
            this.listener = null;
            PluginHelper.sendResult(0, "", listener);
        } else {
            this.listener = listener;
        }
    }

    public void userAgreement(JSONObject data, PluginActivity host, JsCallback listener) {
        showAgreementPage(host, true);
    }

    public void userPrivacy(JSONObject data, PluginActivity host, JsCallback listener) {
        showAgreementPage(host, false);
    }

    /**
     * Replies at most once per stored listener: it is cleared after sending, so later calls do
     * nothing until onAgree stores another.
     */
    @Override
    public void onAgreeResult(boolean agree) {
        if (listener != null) {
            PluginHelper.sendResult(agree ? 0 : 1, "", listener);
            listener = null;
        }
    }

    @Override
    public synchronized void showAgreement(final Context context, final ResultCallback<Boolean> listener) {
        if (agreementDialog != null) return;
        final View contentView = View.inflate(context, R.layout.dialog_agreement, null);

        TextView contentTv = contentView.findViewById(R.id.content_tv);
        contentTv.setMovementMethod(LinkMovementMethod.getInstance());
        String appName = context.getString(R.string.app_name);
        // The string resource is a format with two placeholders, both filled with the app name,
        // and is parsed as HTML.
        String text = context.getString(R.string.txt_agreement_content, appName, appName);
        contentTv.setText(HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_COMPACT));
        CharSequence contentChar = contentTv.getText();
        // The links from the HTML are swapped for LinkSpan, so a tap opens the in-app page through
        // onLinkClick instead of the default URL handling.
        if (contentChar instanceof Spannable) {
            Spannable spanText = (Spannable) contentChar;
            URLSpan[] spans = spanText.getSpans(0, contentChar.length(), URLSpan.class);
            SpannableStringBuilder ssb = new SpannableStringBuilder(contentChar);
            // clearSpans drops every span copied from the HTML, styling included, so afterwards
            // only the link ranges carry spans.
            ssb.clearSpans();
            for (URLSpan urlSpan : spans) {
                LinkSpan linkSpan = new LinkSpan(v -> onLinkClick(context, urlSpan, v));
                // Each LinkSpan takes the exact start and end of the URLSpan it replaces, read
                // from the original text.
                ssb.setSpan(linkSpan, spanText.getSpanStart(urlSpan), spanText.getSpanEnd(urlSpan), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            contentTv.setText(ssb);
        }

        // Back presses and outside touches cannot close it, so only the two buttons end the
        // dialog.
        agreementDialog = new AppDialog.Builder(context)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .customView(contentView, true)
                .dismissListener(this::onDialogDismiss)
                .build();

        View.OnClickListener agreeClick = v -> onAgreeClick(listener, context, v);
        contentView.findViewById(R.id.agree_btn).setOnClickListener(agreeClick);
        contentView.findViewById(R.id.disagree_btn).setOnClickListener(agreeClick);

        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Window window = agreementDialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams params = window.getAttributes();
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                // The width is 80 percent of the larger display side; on a 2400 by 1080 screen
                // that is 1920 pixels.
                params.width = (int) (Math.max(metrics.heightPixels, metrics.widthPixels) * 0.8f);
                window.setAttributes(params);
            }
        }

        agreementDialog.show();
    }

    /**
     * Forwards clicks to a listener; with a null listener a tap does nothing.
     */
    private static class LinkSpan extends ClickableSpan {

        public interface OnLinkClickListener {
            void onClicked(View widget);
        }

        private OnLinkClickListener clickListener;

        public LinkSpan(OnLinkClickListener clickListener) {
            this.clickListener = clickListener;
        }

        @Override
        public void onClick(View widget) {
            if (clickListener != null) clickListener.onClicked(widget);
        }
    }
}
