/*
 * Shows a school's unsubscribe page inside a JavaScript-enabled `WebView`. When the activity
 * exists, the fragment finds the `WebView`, creates a `SchoolpraatWebViewClient`, enables
 * JavaScript and attaches the client. The page is loaded only once view dimensions are known. Its
 * URL is built from the school id plus parent and teacher tokens stored per school in shared
 * preferences. On destroy the client is detached and both references are dropped.
 */
package com.elrerel.schoolpraatayundo.fragments.actieveSchool.afmelden;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elrerel.schoolpraatayundo.R;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatFragment;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatModel;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolpraatWebViewClient;

public class Start extends SchoolPraatFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (rootView != null) {
            webView = (WebView) findViewById(R.id.fragmentActieveSchoolAfmeldenWebview);

            // The client is created even when the `WebView` is missing; `setListeners` attaches it
            // only if the `WebView` exists.
            webViewClient = new SchoolpraatWebViewClient();

            if (webView != null) {
                WebSettings webSettings = webView.getSettings();

                if (webSettings != null) {
                    webSettings.setJavaScriptEnabled(true);
                }
            }
        }

        // Unlike other screens, this one has no school check here because `setListeners` already
        // null-checks the `WebView`.
        setListeners();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.createView(R.layout.fragment_actieveschool_afmelden_start, inflater, container);
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            // The client is detached before the reference is dropped so the `WebView` stops
            // calling into it.
            webView.setWebViewClient(null);
            webView = null;
        }

        webViewClient = null;

        super.onDestroyView();
    }

    private WebView webView;
    private WebViewClient webViewClient;

    @Override
    protected void viewWidthAndHeightAreNowAvailable() {
        // Loading waits for this callback. Without a `WebView` or a school nothing is loaded, but
        // `super` is still called below.
        if (webView != null && school != null) {
            StringBuilder url = new StringBuilder(300);
            url
                    .append("https://www.portal.example/afmelden.php?viaapp=j&schoolid=")
                    .append(school.getVeldid());
            // Tokens are stored per school under a prefix plus the school id; for id 12 the keys
            // are "tokenouder_12" and "tokendocent_12". A missing key sends an empty value. If
            // preferences are null, both token parameters are left out entirely.
            SharedPreferences sharedPreferences = SchoolPraatModel.getSharedPreferences();

            if (sharedPreferences != null) {
                url
                        .append("&tokenouder=")
                        .append(sharedPreferences.getString("tokenouder_" + school.getVeldid(), ""))
                        .append("&tokendocent=")
                        .append(sharedPreferences.getString("tokendocent_" + school.getVeldid(), ""));
            }

            webView.loadUrl(url.toString());
        }

        super.viewWidthAndHeightAreNowAvailable();
    }

    private void setListeners() {
        if (webView != null) {
            webView.setWebViewClient(webViewClient);
        }
    }
}
