/*
 * Shows a school's enrolment planner web page in a WebView with JavaScript turned on.
 * onActivityCreated finds the WebView, creates a SchoolpraatWebViewClient and attaches it through
 * setListeners. The page is only requested later, in viewWidthAndHeightAreNowAvailable, with the
 * school's getVeldid value appended as the schoolid query parameter. onDestroyView unsets the
 * client and drops both references before the base class tears the view down.
 */
package com.elrerel.schoolpraatayundo.fragments.actieveSchool.inschrijvingen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elrerel.schoolpraatayundo.R;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatFragment;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolpraatWebViewClient;

public class Start extends SchoolPraatFragment {

    private WebView webView;
    private WebViewClient webViewClient;


    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        return createView(R.layout.fragment_actieveschool_inschrijvingen_start, inflater, container);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (rootView != null) {
            // The lookup and the client creation both depend on rootView; if it is null, webView
            // stays null, and setListeners, the page load and the destroy clean-up all skip their
            // work.
            webView = (WebView) findViewById(R.id.fragmentActieveSchoolInschrijvingenWebview);

            webViewClient = new SchoolpraatWebViewClient();
            if (webView != null) {
                WebSettings settings = webView.getSettings();
                if (settings != null) {
                    settings.setJavaScriptEnabled(true);
                }
            }
        }

        setListeners();
    }

    @Override
    public void onDestroyView() {

        if (webView != null) {
            // The client is unset on the view before this fragment forgets it, so the view no
            // longer points at this fragment's client.
            webView.setWebViewClient(null);
            webView = null;
        }
        webViewClient = null;

        super.onDestroyView();
    }

    @Override
    protected void viewWidthAndHeightAreNowAvailable() {
        // Nothing is loaded when either the WebView or the school is missing, and the base hook
        // still runs in both cases.
        if (webView != null && school != null) {
            webView.loadUrl("https://www.kidsportal.example/inschrijvingplanner.php?viaapp=j&schoolid=" +
                    school.getVeldid());
        }
        super.viewWidthAndHeightAreNowAvailable();
    }

    private void setListeners() {
        if (webView != null) {
            webView.setWebViewClient(webViewClient);
        }
    }
}
