/*
 * Shows the active school's newsletter signup page inside a WebView. onActivityCreated finds the
 * WebView, creates a SchoolpraatWebViewClient and enables JavaScript, then setListeners attaches
 * that client. The page itself is loaded only once the base class reports the view's size through
 * viewWidthAndHeightAreNowAvailable, and only when both the WebView and the school are set.
 * onDestroyView detaches the client and drops both references before the base teardown runs.
 */
package com.elrerel.schoolpraatayundo.fragments.actieveSchool.aanmeldenNieuwsbrief;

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

    private WebViewClient webViewClient;
    private WebView webView;

    // ############### Lifecycle ###############

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // rootView comes from createView in onCreateView; when it is null the WebView stays null
        // and setListeners below does nothing.
        if ( rootView != null )
        {
            webView = (WebView) findViewById(R.id.fragmentActieveSchoolAanmeldenNieuwsbriefWebview);
            webViewClient = new SchoolpraatWebViewClient();

            // Zorgen dat Javascript wordt gebruikt in de webview
            if ( webView != null )
            {
                WebSettings webSettings = webView.getSettings();
                if ( webSettings != null )
                {
                    webSettings.setJavaScriptEnabled(true);
                }
            }
        }

        // Runs after the lookup above, so the client created there is the one attached.
        setListeners();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.createView(R.layout.fragment_actieveschool_aanmelden_nieuwsbrief_start, inflater, container);
    }

    @Override
    public void onDestroyView() {

        // Opruimen Webview
        if ( webView != null ) {
            // Detaching the client before dropping the reference keeps the WebView from calling
            // back into this fragment after its view is gone.
            webView.setWebViewClient(null);
            webView = null;
        }

        webViewClient = null;

        super.onDestroyView();
    }

    // ########### SchoolPraatFragment - Partial basic functions ###########

    @Override
    protected void viewWidthAndHeightAreNowAvailable() {

        // Laden aanmelden pagina
        if ( webView != null && school != null )
        {
            // The school id is appended directly to the query string, so the loaded page depends
            // on which school is active at that moment.
            webView.loadUrl("https://www.app-portaal.example/aanmelden_nieuwsbrief.php?viaapp=j&schoolid=" + school.getVeldid());
        }

        super.viewWidthAndHeightAreNowAvailable();
    }

    // ########### Functions ###########

    private void setListeners ()
    {
        // Listeners zetten
        if ( webView != null ) {
            webView.setWebViewClient(webViewClient);
        }
    }

}
