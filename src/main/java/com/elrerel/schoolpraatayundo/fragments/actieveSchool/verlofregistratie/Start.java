/*
 * Shows the active school's page in a WebView, with the school's veldid as a query parameter.
 * onActivityCreated finds the WebView, turns on JavaScript and, through setListeners, attaches a
 * SchoolpraatWebViewClient. The page loads only when the base class reports that the view has a
 * size. onDestroyView detaches the client and drops both references.
 */
package com.elrerel.schoolpraatayundo.fragments.actieveSchool.verlofregistratie;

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

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // If rootView is null, webView stays null and both loading and cleanup skip the WebView.
        if(rootView != null){
            webView = (WebView) findViewById(R.id.fragmentActieveSchoolVerlogregistratieWebview);
            webViewClient = new SchoolpraatWebViewClient();
            if(webView != null){
                final WebSettings webSettings = webView.getSettings();
                if(webSettings != null){
                    webSettings.setJavaScriptEnabled(true);

                }
            }

        }

        // Safe to call after a failed lookup, since setListeners checks webView for null.
        setListeners();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.createView(R.layout.fragment_actieveschool_verlofregistratie_start, inflater, container);
    }

    @Override
    public void onDestroyView() {

        // Detaching the client means the WebView no longer calls into it after this view is
        // destroyed.
        if(webView != null){
            webView.setWebViewClient(null);
            webView = null;
        }
        webViewClient = null;


        super.onDestroyView();
    }

    @Override
    protected void viewWidthAndHeightAreNowAvailable() {
        // Loading waits for the view size and needs both webView and school; otherwise nothing is
        // loaded, but the base call still runs.
        if( webView != null && school != null){
            webView.loadUrl("https://www.ouderportaal.example/verlofregistratie.php?viaapp=j&schoolid=" + school.getVeldid());
        }

        super.viewWidthAndHeightAreNowAvailable();
    }

    private void setListeners(){

        if(webView != null)
            webView.setWebViewClient(webViewClient);

    }
}
