/*
 * Checks the Agreement plug-in under Robolectric against a PluginActivity built fresh for each
 * test. Each answer the plug-in sends is collected in a list in order. Dialogs are fetched only
 * after the main looper is drained, and the page a sheet shows is read from its WebView's shadow.
 * The tests cover the stored consent flag, the consent dialog's agree button, waiting for a single
 * consent result, the bundled agreement and privacy pages with their Chinese variants, and
 * showAgreement keeping one dialog open at a time.
 */
package com.lt.plugin.agreement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import agreementui.R;
import core.JsCallback;
import core.PluginActivity;
import core.PluginHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AgreementTest {

    /**
     * The answers expected for consent given (code 0) and consent not given (code 1), both with an
     * empty message.
     */
    private static final String AGREED = "{\"code\":0,\"message\":\"\"}";
    private static final String NOT_AGREED = "{\"code\":1,\"message\":\"\"}";

    private final List<String> answers = new ArrayList<>();
    /**
     * Records every answer in arrival order; keepAlive is ignored, so each answer counts once.
     */
    private final JsCallback listener = (answer, keepAlive) -> answers.add(answer);
    private PluginActivity host;
    private Agreement agreement;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(PluginActivity.class).setup().get();
        agreement = new Agreement();
    }

    /**
     * Idles the main looper first so a dialog posted by the call is showing before the latest one
     * is read.
     */
    private static Dialog latestDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The URL the shadow WebView loaded last, that is the page the sheet currently shows.
     */
    private static String loadedPage(Dialog sheet) {
        return shadowOf((WebView) sheet.findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    @Test
    public void agreedStoresTheFlagOnlyWhenGiven() throws Exception {
        // Trace: true answers AGREED; a fresh Agreement called without the flag then reads back
        // the stored true; false answers NOT_AGREED; a call without the flag then keeps
        // NOT_AGREED, so the flag outlives the object that stored it.
        agreement.agreed(new JSONObject("{\"agreed\":true}"), host, listener);
        new Agreement().agreed(new JSONObject(), host, listener);
        agreement.agreed(new JSONObject("{\"agreed\":false}"), host, listener);
        agreement.agreed(new JSONObject(), host, listener);
        assertEquals(List.of(AGREED, AGREED, NOT_AGREED, NOT_AGREED), answers);
    }

    @Test
    public void agreementDialogAgreeStoresConsent() {
        agreement.agreement(null, host, listener);
        Dialog dialog = latestDialog();
        String text = ((TextView) dialog.findViewById(R.id.content_tv)).getText().toString();
        // The dialog's text must contain the app name from resources.
        assertTrue(text, text.contains(host.getString(R.string.app_name)));

        dialog.findViewById(R.id.agree_btn).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(PluginHelper.isAgreed(host));
        assertEquals(List.of(AGREED), answers);
    }

    @Test
    public void onAgreeWaitsForOneResult() {
        // No answer yet, so onAgree holds the listener until a result arrives; false then answers
        // NOT_AGREED and the later true adds nothing, so only the first result is answered.
        agreement.onAgree(null, host, listener);
        assertEquals(List.of(), answers);
        agreement.onAgreeResult(false);
        agreement.onAgreeResult(true);
        assertEquals(List.of(NOT_AGREED), answers);

        // With consent already stored, onAgree answers AGREED at once instead of waiting.
        PluginHelper.setAgreed(host, true);
        agreement.onAgree(null, host, listener);
        assertEquals(List.of(NOT_AGREED, AGREED), answers);
    }

    @Test
    public void pagesLoadTheBundledAssetAndCloseButtonClosesTheSheet() {
        agreement.userAgreement(null, host, listener);
        Dialog sheet = latestDialog();
        assertEquals("file:///android_asset/agreement.html", loadedPage(sheet));
        sheet.findViewById(R.id.close_btn).performClick();
        assertFalse(sheet.isShowing());

        agreement.userPrivacy(null, host, listener);
        sheet = latestDialog();
        assertEquals("file:///android_asset/privacy.html", loadedPage(sheet));
        WebView webView = sheet.findViewById(R.id.web_view);
        // A remote load that fails must make the WebViewClient bring the bundled privacy page
        // back.
        webView.loadUrl("https://example.invalid/privacy");
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "failed", "https://example.invalid/privacy");
        assertEquals("file:///android_asset/privacy.html", loadedPage(sheet));
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void simplifiedChineseLoadsZhPage() {
        // Under the zh-rCN qualifier the agreement page takes the -zh suffix.
        agreement.userAgreement(null, host, listener);
        assertEquals("file:///android_asset/agreement-zh.html", loadedPage(latestDialog()));
    }

    @Test
    @Config(qualifiers = "zh-rTW")
    public void otherChineseLoadsZhTwPage() {
        // A Chinese region other than CN, here TW, takes the -zh-tw suffix instead.
        agreement.userPrivacy(null, host, listener);
        assertEquals("file:///android_asset/privacy-zh-tw.html", loadedPage(latestDialog()));
    }

    @Test
    public void showAgreementLinksOpenPagesAndOneDialogAtATime() {
        List<Boolean> results = new ArrayList<>();
        agreement.showAgreement(host, results::add);
        Dialog dialog = latestDialog();
        // A second call while the dialog is open must reuse the same dialog rather than stack
        // another.
        agreement.showAgreement(host, results::add);
        assertSame(dialog, latestDialog());

        TextView content = dialog.findViewById(R.id.content_tv);
        // The links in the consent text are ClickableSpans; the first opens the agreement page and
        // the second the privacy page.
        ClickableSpan[] links = ((Spanned) content.getText()).getSpans(0, content.length(), ClickableSpan.class);
        links[0].onClick(content);
        assertEquals("file:///android_asset/agreement.html", loadedPage(latestDialog()));
        links[1].onClick(content);
        assertEquals("file:///android_asset/privacy.html", loadedPage(latestDialog()));

        // Agreeing hands true to the listener and closes the dialog, so the next showAgreement
        // builds a new one.
        dialog.findViewById(R.id.agree_btn).performClick();
        assertEquals(List.of(true), results);
        agreement.showAgreement(host, results::add);
        assertNotSame(dialog, latestDialog());
    }
}
