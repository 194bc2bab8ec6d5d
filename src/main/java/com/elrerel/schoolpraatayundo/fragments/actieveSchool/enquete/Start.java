/*
 * Shows a survey web page inside a WebView with JavaScript enabled. onCreateView inflates the
 * layout through the base class, onActivityCreated looks up the WebView and creates the client,
 * and setListeners attaches that client. The page URL is built only once the base class reports
 * the view's size, combining the active school's id with two per-school tokens read from shared
 * preferences. onDestroyView detaches the client and drops both references so nothing points at
 * the destroyed view.
 */
package com.elrerel.schoolpraatayundo.fragments.actieveSchool.enquete;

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

    private WebViewClient webViewClient;
    private WebView webView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // rootView is filled by createView; without it the WebView lookup is skipped and webView
        // stays null.
        if (rootView != null) {
            webView = (WebView) findViewById(R.id.fragmentActieveSchoolEnqueteWebview);

            webViewClient = new SchoolpraatWebViewClient();

            if (webView != null) {
                WebSettings webSettings = webView.getSettings();
                if (webSettings != null) {
                    webSettings.setJavaScriptEnabled(true);
                }
            }
        }
        // Called even when the lookup failed; setListeners checks webView itself, so nothing is
        // attached in that case.
        setListeners();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.createView(R.layout.fragment_actieveschool_enquete_start, inflater, container);
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            webView.setWebViewClient(null);
            webView = null;
        }
        webViewClient = null;
        super.onDestroyView();
    }

    @Override
    protected void viewWidthAndHeightAreNowAvailable() {
        // Needs both the WebView and the base class's school; if either is missing no page is
        // loaded.
        if (webView != null && school != null) {
            String url = "https://www.formhost.example/enquete.php?viaapp=j&schoolid=" + school.getVeldid();

            SharedPreferences preferences = SchoolPraatModel.getSharedPreferences();
            if (preferences != null) {
                // Tokens are keyed by school id: for veldid 12 the keys are "tokenouder_12" and
                // "tokendocent_12", and a missing key yields an empty value, giving
                // "...schoolid=12&tokenouder=&tokendocent=".
                url = url + "&tokenouder=" + preferences.getString("tokenouder_" + school.getVeldid(), "") +
                        "&tokendocent=" + preferences.getString("tokendocent_" + school.getVeldid(), "");
            }
            webView.loadUrl(url);
        }
        super.viewWidthAndHeightAreNowAvailable();
    }

    private void setListeners() {
        if (webView != null) {
            webView.setWebViewClient(webViewClient);
        }
    }
}
