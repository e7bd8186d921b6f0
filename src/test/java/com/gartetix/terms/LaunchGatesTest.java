/*
 * Tests the two launch gates, AgreeActivity and PrivacyActivity, which ask for agreement before
 * the Unity game starts. Agreement is stored as GarAgreeTerm = 1 in the PlayerPrefs
 * SharedPreferences file. assertEnteredUnity checks what both gates must produce:
 * UnityPlayerActivity started with single-top and clear-top flags, the gate finishing, and the
 * stored value. With the value already set, either gate skips its dialog. Rejecting in the privacy
 * gate finishes the gate without storing anything.
 */
package com.gartetix.terms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchGatesTest {
    @After
    public void restoreUncaughtExceptionHandler() {
        // AgreeActivity installs a process-wide handler that would end the test JVM.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    private static SharedPreferences playerPrefs() {
        // The file name is the package name followed by .v2.playerprefs, the same file
        // PlayerPrefsHelper opens; mode 0 is MODE_PRIVATE.
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.gartetix.garsync.v2.playerprefs", 0);
    }

    private static <T extends Activity> T launch(Class<T> gate) {
        // Launches with a MAIN and LAUNCHER intent, as the home screen would.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(gate, intent).setup().get();
    }

    private static void assertEnteredUnity(Activity gate) {
        Intent next = shadowOf(gate).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), next.getComponent().getClassName());
        // The flags are compared exactly, so any extra flag on the intent fails the check.
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags());
        assertTrue(gate.isFinishing());
        assertEquals(1, playerPrefs().getInt("GarAgreeTerm", 0));
    }

    @Test
    public void agreeGateShowsBothPagesThenStoresAgreementAndEntersUnity() throws Exception {
        AgreeActivity gate = launch(AgreeActivity.class);
        Dialog main = ShadowDialog.getLatestDialog();
        TextView content = main.findViewById(R.id.tv_agreement_content);
        Spanned text = (Spanned) content.getText();
        // The agreement text must carry exactly two clickable spans, one for each document.
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        for (ClickableSpan link : links) {
            String title = text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString();
            // The span's text picks the expected page: the terms-of-use title maps to
            // terms-of-use.html and any other span to privacy.html.
            String page = title.equals("《使用条款》") ? "terms-of-use.html" : "privacy.html";
            link.onClick(content);
            Dialog detail = ShadowDialog.getLatestDialog();
            WebView pageView = detail.findViewById(R.id.wv_agreement);
            assertEquals("file:///android_asset/" + page, shadowOf(pageView).getLastLoadedUrl());
            // Opening the asset proves the file is packaged; a missing asset throws and fails the
            // test.
            gate.getAssets().open(page).close();
            detail.findViewById(R.id.iv_back).performClick();
            assertFalse(detail.isShowing());
        }
        // Viewing both documents stores no agreement.
        assertEquals(0, playerPrefs().getInt("GarAgreeTerm", 0));

        main.findViewById(R.id.btn_agree).performClick();
        assertFalse(main.isShowing());
        assertEnteredUnity(gate);
    }

    @Test
    public void laterLaunchSkipsTheDialog() {
        // commit writes synchronously, so the value is in place before the gate reads it.
        playerPrefs().edit().putInt("GarAgreeTerm", 1).commit();
        assertEnteredUnity(launch(AgreeActivity.class));
        assertNull(ShadowDialog.getLatestDialog());
        assertEnteredUnity(launch(PrivacyActivity.class));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void privacyGateRejectStoresNothingAndAgreeEntersUnity() {
        PrivacyActivity gate = launch(PrivacyActivity.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        WebView page = (WebView) shadowOf(dialog).getView();
        // The privacy dialog's page is loaded from an HTML string, so the check reads the data
        // given to loadDataWithBaseURL rather than a URL.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<h3>隐私协议</h3>"));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Dialog button clicks are handled through a posted message, so the main looper is idled
        // before the finish checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(gate.isFinishing());
        assertNull(shadowOf(gate).getNextStartedActivity());
        assertEquals(0, playerPrefs().getInt("GarAgreeTerm", 0));

        // A new gate is launched because the first one has finished.
        gate = launch(PrivacyActivity.class);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEnteredUnity(gate);
    }
}
