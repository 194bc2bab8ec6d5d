package com.elrerel.schoolpraatayundo.fragments.actieveSchool.overblijven;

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

/**
 * Fragment that loads the lunch-break page with a login token. The page only loads once both the
 * token and the view size are known, whichever arrives last.
 */
public class WebView extends SchoolPraatFragment {

    // Start van de declaraties van de velden.
    // region Velden.

    private HandlerListener handlerListener = new HandlerListener() {
        @Override
        public void onActionCompleted(final String action, final String message, final boolean success, final Object data) {

            // Het login token is ontvangen; token opslaan en de url proberen in te stellen.
            if (action.equals("777") && success) {
                if (data instanceof String) {
                    token = (String) data;
                }

                // checkAndSetUrl touches the WebView, so it must run on the UI thread.
                runOnUiThread(() -> checkAndSetUrl());
            }
        }

        @Override
        public void noInternetConnection(String action) {

        }
    };

    private android.webkit.WebView webView;
    private String token;
    private WebViewClient webViewClient;
    /**
     * Becomes true once the layout size is known. Until then the URL is not loaded, even if the
     * token has already arrived.
     */
    private boolean viewWidthAndHeightAreNowAvailable;
    // endregion Velden.
    // Einde van de declaraties van de velden.

    // Start van de overschreven standaard methodes.
    // region Overschreven standaard methodes.
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Als de rootView NIET null is, dan de UI-componenten in de velden zetten.
        if (rootView != null) {
            // WebViewClient aanmaken.
            webViewClient = new SchoolpraatWebViewClient();

            webView = (android.webkit.WebView) findViewById(R.id.fragmentActieveSchoolOverblijvenWebview);
            if (webView != null) {
                WebSettings ws = webView.getSettings();
                if (ws != null) {
                    // JavaScript in webview toestaan.
                    ws.setJavaScriptEnabled(true);
                }
            }
        }

        // setListeners runs before startCalls so the listener is attached before the token request
        // can complete.
        setListeners();
        startCalls();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Layout opblazen en teruggeven.
        return super.createView(R.layout.fragment_actieveschool_overblijven_webview, inflater, container);
    }

    @Override
    public void onDestroyView() {

        if (webView != null) {
            // The client is detached so the WebView no longer calls back into this fragment after
            // the view is destroyed.
            webView.setWebViewClient(null);
            webView = null;
        }

        if (scholenAccountsHandler != null) {
            scholenAccountsHandler.removeHandlerListener(handlerListener);
        }

        webViewClient = null;

        super.onDestroyView();
    }
    // endregion Overschreven standaard methodes.
    // Einde van de overschreven standaard methodes.

    // Start van de protected methodes.
    // region Protected methodes.
    /**
     * De afmetingen van de view zijn nu bekend; dit vastleggen en daarna proberen de url in te stellen.
     */
    @Override
    protected void viewWidthAndHeightAreNowAvailable() {
        // The flag is set before checkAndSetUrl, otherwise the check would still see false.
        viewWidthAndHeightAreNowAvailable = true;

        super.viewWidthAndHeightAreNowAvailable();

        checkAndSetUrl();
    }
    // endregion Protected methodes.
    // Einde van de protected methodes.

    // Start van de private methodes.
    // region Private methodes.
    /**
     *  Controleren of zowel de viewwaarden beschikbaar zijn alsmede het token.
     */
    private void checkAndSetUrl() {
        // Called from both the token callback and the size callback. The page loads only when both
        // conditions hold.
        if (token != null && !token.isEmpty() && viewWidthAndHeightAreNowAvailable) {
            setUrlInWebView();
        }
    }

    /**
     *  Luisteraars toewijzen.
     */
    private void setListeners() {
        if (webView != null) {
            webView.setWebViewClient(webViewClient);
        }

        if (scholenAccountsHandler != null) {
            scholenAccountsHandler.setHandlerListener(handlerListener);
        }
    }

    /**
     *  Url instellen in webview.
     */
    private void setUrlInWebView() {
        if (viewWidthAndHeightAreNowAvailable && token != null && !token.isEmpty() && webView != null && school != null) {
            // Interface-klasse toewijzen aan Javascript.
            final SchoolpraatAndroid webAppInterface = new SchoolpraatAndroid();
            // The page can call requestToken and goToModuleStart through this name. The interface
            // is added again on every load.
            webView.addJavascriptInterface(webAppInterface, "SchoolpraatAndroid");
            webView.getSettings().setJavaScriptEnabled(true);

            // Url instellen met school en token.
            String url="https://www.klassenportaal.example//overblijven.php?viaapp=j&schoolid=" + school.getVeldid() + "&token=" + token + "&os=android";
            webView.loadUrl(url);
        }
    }

    private void startCalls() {
        if (scholenAccountsHandler != null) {
            // The result arrives asynchronously through handlerListener, with action "777".
            scholenAccountsHandler.getScholenAccountLoginToken();
        }
    }
    // endregion Private methodes.
    // Einde van de private methodes.

    // Start van de innerlijke klasse.
    // region Innerlijke klasse.
    /**
     *  Javascriptinterface.
     */
    private class SchoolpraatAndroid {

        // Start van de publieke methodes.
        // region Publieke methodes.
        @JavascriptInterface
        public void requestToken() {
            // Called by the page on a JavaScript thread to request a fresh token. The new token
            // leads to the URL being loaded again.
            startCalls();
        }

        @JavascriptInterface
        public void goToModuleStart() {
            // Called by the page on a JavaScript thread, not the UI thread. It returns to the
            // module's start screen.
            backAction();
        }
        // endregion Publieke methodes.
        // Einde van de publieke methodes.

    }
    // endregion Innerlijke klasse.
    // Einde van de innerlijke klasse.

}
