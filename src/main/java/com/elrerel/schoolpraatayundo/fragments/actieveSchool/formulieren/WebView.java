/*
 * Loads the forms page in a WebView once two things are known: a login token fetched through
 * scholenAccountsHandler and the view's measured size. Whichever arrives last triggers
 * checkAndSetUrl, which loads the page with the school id and token. The page can call back into
 * the app through a JavaScript bridge named "SchoolpraatAndroid", either to request a fresh token,
 * which reloads the page when it arrives, or to go back to the module start. onDestroyView
 * detaches the client and the handler listener.
 */
package com.elrerel.schoolpraatayundo.fragments.actieveSchool.formulieren;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import com.elrerel.listeners.HandlerListener;
import com.elrerel.schoolpraatayundo.R;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatFragment;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolpraatWebViewClient;

public class WebView extends SchoolPraatFragment {

    private WebViewClient webViewClient;
    private android.webkit.WebView webView;

    /**
     * Set once the base class reports the size and never reset, so later token arrivals load the
     * page directly.
     */
    private boolean viewWidthAndHeightAreNowAvailable;
    /**
     * Last token received; stays null until the first successful "777" result.
     */
    private String token;

    private HandlerListener handlerListener = new HandlerListener() {
        @Override
        public void onActionCompleted(String task, String message, boolean success, Object extraObject) {
            // result of the login token request
            if (task.equals("777")) {
                if (success) {
                    if (extraObject instanceof String) {
                        // A result whose extra object is not a String keeps the previous token,
                        // but the URL check still runs.
                        token = (String) extraObject;
                    }
                    // Posted to the UI thread because checkAndSetUrl touches the WebView.
                    runOnUiThread(() -> checkAndSetUrl());
                }
            }
        }

        // A failed connection is ignored; the page stays unloaded until a token arrives, for
        // example after requestToken.
        @Override
        public void noInternetConnection(String task) {
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (rootView != null) {
            webViewClient = new SchoolpraatWebViewClient();

            webView = (android.webkit.WebView) findViewById(R.id.fragmentActieveSchoolFormulierenWebview);

            if (webView != null) {
                WebSettings webSettings = webView.getSettings();
                if (webSettings != null) {
                    webSettings.setJavaScriptEnabled(true);
                }
            }
        }
        setListeners();
        // The token request starts immediately; the page waits in checkAndSetUrl until the size is
        // also known.
        startCalls();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.createView(R.layout.fragment_actieveschool_formulieren_webview, inflater, container);
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            webView.setWebViewClient(null);
            webView = null;
        }

        if (scholenAccountsHandler != null) {
            scholenAccountsHandler.removeHandlerListener(handlerListener);
        }

        webViewClient = null;
        handlerListener = null;

        super.onDestroyView();
    }

    @Override
    protected void viewWidthAndHeightAreNowAvailable() {
        viewWidthAndHeightAreNowAvailable = true;
        super.viewWidthAndHeightAreNowAvailable();
        checkAndSetUrl();
    }
    private void checkAndSetUrl() {
        // Example: a token arriving before the size is stored and passes nothing here; the later
        // viewWidthAndHeightAreNowAvailable call then loads the page.
        if (token != null && !token.isEmpty() && viewWidthAndHeightAreNowAvailable) {
            setUrlInWebView();
        }
    }

    private void setListeners() {
        if (webView != null) {
            webView.setWebViewClient(webViewClient);
        }
        if (scholenAccountsHandler != null) {
            scholenAccountsHandler.setHandlerListener(handlerListener);
        }
    }

    private void setUrlInWebView() {
        // Repeats the checks and also requires webView and school, so nothing loads after
        // onDestroyView cleared webView.
        if (viewWidthAndHeightAreNowAvailable && token != null && !token.isEmpty() && webView != null && school != null) {
            SchoolpraatAndroid schoolpraatAndroid = new SchoolpraatAndroid();

            // A new bridge object is registered under the same name on each load, exposing only
            // its two annotated methods to the page.
            webView.addJavascriptInterface(schoolpraatAndroid, "SchoolpraatAndroid");

            webView.getSettings().setJavaScriptEnabled(true);
            // For veldid 12 and token abc the query ends in "schoolid=12&token=abc&os=android".
            webView.loadUrl("https://www.formhost.example//formulieren.php?viaapp=j&schoolid=" + school.getVeldid() + "&token=" + token + "&os=android");
        }
    }

    private void startCalls() {
        if (scholenAccountsHandler != null) {
            scholenAccountsHandler.getScholenAccountLoginToken();
        }
    }

    private class SchoolpraatAndroid {

        @JavascriptInterface
        public void requestToken() {
            // Asks for a new token; its success result runs checkAndSetUrl and loads the page
            // again with that token.
            startCalls();
        }

        @JavascriptInterface
        public void goToModuleStart() {
            // Leaves this fragment through the base class back action.
            backAction();
        }
    }
}
