/*
 * Gates entry to the Unity player behind agreement to a privacy page read from a raw resource.
 * onCreate applies the same early exits and GarAgreeTerm check as AgreeActivity, then builds an
 * AlertDialog whose view is a WebView loaded with that HTML string. The activity is its own button
 * listener: agree goes through EnterUnityActivity, which stores the flag, starts Unity and
 * finishes, while reject only finishes.
 */
package com.gartetix.terms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gartetix.util.PlayerPrefsHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class PrivacyActivity extends Activity implements DialogInterface.OnClickListener {
    final String PRIVACY_KEY = "GarAgreeTerm";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Something already sits below this activity in the task, so finishing keeps a relaunch
        // from stacking another dialog.
        if (!isTaskRoot()) {
            Log.d("PrivacyActivity", "Not task root, finish to prevent duplicate launch.");
            finish();
            return;
        }
        
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            Log.d("PrivacyActivity", "Brought to front, finish.");
            finish();
            return;
        }
        
        int isAgreed = PlayerPrefsHelper.getInt(this, PRIVACY_KEY, 0);
        // 0 is the default for a missing key, so only a stored positive value skips the dialog.
        if (isAgreed > 0)
        {
            Log.d("PrivacyActivity", "Privacy agreed, entering Unity.");
            EnterUnityActivity();
            return;
        }
        
        ShowPrivacyDialog();
    }

    private void ShowPrivacyDialog() {
        // Read into a String because loadDataWithBaseURL takes the markup itself, not a resource
        // id.
        String htmlContent = readHtmlFromRawResource(R.raw.privacy);
        
        WebView webView = new WebView(this);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        
        // Setting a plain WebViewClient makes link navigation load inside this WebView instead of
        // being handed to another app.
        webView.setWebViewClient(new WebViewClient());
        
        // With a null base URL, relative paths in the markup have nothing to resolve against.
        webView.loadDataWithBaseURL(null, htmlContent, "text/html", "utf-8", null);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so only the two buttons close it, and both go to onClick.
        builder.setCancelable(false);
        builder.setView(webView);
        builder.setTitle("提示");
        builder.setNegativeButton("拒绝", this);
        builder.setPositiveButton("同意", this);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    
    /**
     * Reads line by line and appends a newline after each, so every line, the last included, ends
     * with one; on a read error it returns a short error page instead.
     */
    private String readHtmlFromRawResource(int resourceId) {
        StringBuilder htmlContent = new StringBuilder();
        BufferedReader reader = null;
        InputStream inputStream = null;
        
        try {
            inputStream = getResources().openRawResource(resourceId);
            reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            
            String line;
            while ((line = reader.readLine()) != null) {
                htmlContent.append(line).append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
            return "<html><body><h1>加载隐私政策时出错</h1></body></html>";
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
        return htmlContent.toString();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            // Reject finishes without storing anything, so the dialog returns on the next launch.
            case DialogInterface.BUTTON_NEGATIVE:
                finish();
                break;
            case DialogInterface.BUTTON_POSITIVE:
                EnterUnityActivity();
                break;
        }
    }

    /**
     * Same hand-off as AgreeActivity: stores 1, reuses or starts UnityPlayerActivity with
     * SINGLE_TOP and CLEAR_TOP, then finishes this activity.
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
