/*
 * Gates entry to the Unity player behind a one-time agreement to the privacy policy and terms of
 * use. onCreate finishes early if this activity is not its task's root or the launch only brought
 * the task forward. Otherwise it reads the stored GarAgreeTerm flag and either goes straight to
 * UnityPlayerActivity or shows a dialog that cannot be cancelled. The dialog text holds two
 * clickable spans that open full-screen WebView dialogs with bundled HTML assets. Agreeing goes
 * through EnterUnityActivity, which stores the flag, starts Unity and finishes; declining finishes
 * and exits.
 */
package com.gartetix.terms;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.gartetix.util.PlayerPrefsHelper;

public class AgreeActivity extends AppCompatActivity {
    /**
     * Same key as PrivacyActivity; any stored value above zero counts as agreed.
     */
    final String PRIVACY_KEY = "GarAgreeTerm";
    
    /**
     * Kept as a field so onDestroy can dismiss it if it is still showing.
     */
    Dialog mainAgreementDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applies to every thread in the process: any uncaught exception is logged with its stack
        // trace and then the process is killed.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                Log.e("AgreeActivity", "Uncaught exception: " + e.getMessage(), e);
                e.printStackTrace();
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(10);
            }
        });
        
        // Something already sits below this activity in the task, so finishing keeps a relaunch
        // from stacking a second agreement flow on top.
        if (!isTaskRoot()) {
            Log.d("AgreeActivity", "Not task root, finish to prevent duplicate launch.");
            finish();
            return;
        }
        
        // The flag means an existing task was only resumed, so there is nothing left to gate.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            Log.d("AgreeActivity", "Brought to front, finish.");
            finish();
            return;
        }
        
        // A missing key reads as 0, so a first launch falls through to the dialog.
        int isAgreed = PlayerPrefsHelper.getInt(this, PRIVACY_KEY, 0);
        if (isAgreed > 0) {
            Log.d("AgreeActivity", "Agreed, entering Unity.");
            EnterUnityActivity();
            return;
        }
        
        showMainAgreementDialog();
    }

    private void showMainAgreementDialog() {
        // Not cancelable, so back presses and outside taps do nothing; only the two buttons leave
        // it.
        mainAgreementDialog = new Dialog(this, R.style.DialogStyle);
        mainAgreementDialog.setContentView(R.layout.dialog_agreement_main);
        mainAgreementDialog.setCancelable(false);
        
        Window window = mainAgreementDialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Full width, height fitted to the content, centred on screen.
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        window.setAttributes(params);
        
        TextView tvContent = mainAgreementDialog.findViewById(R.id.tv_agreement_content);
        Button btnAgree = mainAgreementDialog.findViewById(R.id.btn_agree);
        Button btnDisagree = mainAgreementDialog.findViewById(R.id.btn_disagree);
        
        setAgreementClickableText(tvContent);
        
        // Dismiss first, then EnterUnityActivity stores the agreement flag and hands off to Unity.
        btnAgree.setOnClickListener(v -> {
            mainAgreementDialog.dismiss();
            EnterUnityActivity();
        });
        
        // Declining stores nothing, so the dialog appears again on the next launch.
        btnDisagree.setOnClickListener(v -> {
            finish();
            System.exit(0);
        });
        
        mainAgreementDialog.show();
    }
    
    /**
     * Finds each bracketed title with indexOf and spans exactly its characters; each title is six
     * characters including its brackets, so a title found at index 40 spans 40 to 46.
     */
    private void setAgreementClickableText(TextView textView) {
        String fullText = "感谢安装 佳速通 运动助手！\n\n佳速通 不仅是连接众多运动APP生态的连接器，更是AI运动助手和教练。\n\n为保护您和我们彼此的合法权益，请仔细阅读并同意《隐私协议》和《使用条款》，否则将无法使用本应用。";
        
        SpannableString spannableString = new SpannableString(fullText);
        
        String termsText = "《使用条款》";
        int termsStart = fullText.indexOf(termsText);
        int termsEnd = termsStart + termsText.length();
        
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                showAgreementDetailDialog("terms-of-use");
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Blue underlined text with the shadow cleared replaces the default link look.
                ds.setColor(ContextCompat.getColor(AgreeActivity.this, R.color.blue));
                ds.setUnderlineText(true);
                ds.clearShadowLayer();
            }
        }, termsStart, termsEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        String privacyText = "《隐私协议》";
        int privacyStart = fullText.indexOf(privacyText);
        int privacyEnd = privacyStart + privacyText.length();
        
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                showAgreementDetailDialog("privacy");
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(ContextCompat.getColor(AgreeActivity.this, R.color.blue));
                ds.setUnderlineText(true);
                ds.clearShadowLayer();
            }
        }, privacyStart, privacyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        textView.setText(spannableString);
        // LinkMovementMethod routes taps to the spans' onClick; without it the links would not
        // respond.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        // A transparent highlight hides the background flash that a tapped span would otherwise
        // show.
        textView.setHighlightColor(Color.TRANSPARENT);
    }
    
    /**
     * Only the keys terms-of-use and privacy load a page; any other name shows the dialog with an
     * empty WebView.
     */
    private void showAgreementDetailDialog(String htmlFileName) {
        Dialog dialog = new Dialog(this, R.style.DialogStyle);
        dialog.setContentView(R.layout.dialog_agreement_detail);
        // Cancelable, unlike the main dialog, so back closes it and returns to the agreement text
        // still open underneath.
        dialog.setCancelable(true);
        
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.CENTER;
        window.setAttributes(params);
        
        ImageView ivBack = dialog.findViewById(R.id.iv_back);
        WebView webView = dialog.findViewById(R.id.wv_agreement);
        
        ivBack.setOnClickListener(v -> dialog.dismiss());
        
        WebSettings webSettings = webView.getSettings();
        // JavaScript and DOM storage are switched on for the bundled asset pages.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setSupportZoom(true);
        
        if ("terms-of-use".equals(htmlFileName)) {
            webView.loadUrl("file:///android_asset/terms-of-use.html");
        } else if ("privacy".equals(htmlFileName)) {
            webView.loadUrl("file:///android_asset/privacy.html");
        }
        
        dialog.show();
    }

    /**
     * Dismisses a still-visible agreement dialog before the activity's window goes away.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mainAgreementDialog != null && mainAgreementDialog.isShowing()) {
            mainAgreementDialog.dismiss();
        }
    }

    /**
     * Writes the flag on every call, so the already-agreed path rewrites 1 too. SINGLE_TOP with
     * CLEAR_TOP reuses a UnityPlayerActivity already running in the task and removes anything
     * above it, instead of creating a new one; finish then takes this activity off the stack.
     */
    private void EnterUnityActivity() {
        PlayerPrefsHelper.setInt(this, PRIVACY_KEY, 1);

        Intent mintent = new Intent();
        mintent.setClassName(this, "com.unity3d.player.UnityPlayerActivity");
        mintent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mintent);
        finish();
    }
}
