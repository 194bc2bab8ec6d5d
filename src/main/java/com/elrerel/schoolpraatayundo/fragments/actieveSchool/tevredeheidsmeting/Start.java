/*
 * Shows a school web page in a WebView and keeps a per-school token in shared preferences in step
 * with that page. onActivityCreated finds the WebView, turns on JavaScript and, through
 * setListeners, attaches a SchoolpraatWebViewClient. The page loads only once the base class calls
 * viewWidthAndHeightAreNowAvailable. That callback exposes a JavaScript bridge and sends the
 * school's veldid, the stored token and the push registration id as query parameters. The page can
 * call setToken on the bridge to store or remove the token, which is read back on the next load,
 * and onDestroyView detaches the client.
 */
package com.elrerel.schoolpraatayundo.fragments.actieveSchool.tevredeheidsmeting;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elrerel.schoolpraatayundo.R;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatFragment;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatModel;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolpraatWebViewClient;

public class Start extends SchoolPraatFragment {

    private WebView webView;
    private WebViewClient webViewClient;
    private SharedPreferences preferences;

    /**
     * Prefix of the preferences key; the school's veldid is appended so each school keeps its own
     * token, e.g. veldid 7 gives "tevredenheids_token_7".
     */
    private static final String tevredenheidsToken = "tevredenheids_token_";

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        preferences = SchoolPraatModel.getSharedPreferences();

        // rootView comes from the base class's createView; if it is null, webView stays null and
        // every later step that needs it is skipped.
        if(rootView != null){
            webView = (WebView) findViewById(R.id.fragmentActieveSchoolTevredeheidsmetingWebview);
            webViewClient = new SchoolpraatWebViewClient();
            if(webView != null){
                final WebSettings webSettings = webView.getSettings();
                if(webSettings != null){
                    webSettings.setJavaScriptEnabled(true);

                }
            }

        }

        // Runs even when the lookup failed, because setListeners checks webView for null itself.
        setListeners();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.createView(R.layout.fragment_actieveschool_tevredeheidsmeting_start, inflater, container);
    }

    @Override
    public void onDestroyView() {

        // Clears the client from the WebView so the WebView no longer calls into it once this view
        // is gone.
        if(webView != null){
            webView.setWebViewClient(null);
            webView = null;
        }
        webViewClient = null;


        super.onDestroyView();
    }

    @Override
    protected void viewWidthAndHeightAreNowAvailable() {
        // Loading waits until the view has a size and needs webView, school and preferences
        // together; if any is missing the page is not loaded, but the base call below still runs.
        if( webView != null && school != null && preferences != null){

            SchoolpraatAndroid schoolpraatAndroid = new SchoolpraatAndroid();
            // Page scripts reach the bridge under the name "SchoolpraatAndroid"; a new bridge
            // object is made each time this callback runs.
            webView.addJavascriptInterface(schoolpraatAndroid, "SchoolpraatAndroid");
            webView.getSettings().setJavaScriptEnabled(true);

            // A missing token or push id is read as an empty string, so the parameter is still
            // sent, just empty.
            webView.loadUrl("https://www.ouderportaal.example/tevredenheidsmeting.php?viaapp=j&schoolid=" + school.getVeldid() + "&token=" + preferences.getString(tevredenheidsToken + school.getVeldid(), "") + "&deviceid=" + preferences.getString("PUSH_NOTIFICATION_REGISTRATION_ID", ""  ));

        }

        super.viewWidthAndHeightAreNowAvailable();
    }

    /**
     * Sets De listeners voor de views
     */
    private void setListeners(){

        if(webView != null)
            webView.setWebViewClient(webViewClient);

    }

    /**
     * Inner class, so its method reads the fragment's current preferences and school fields when
     * the page calls it.
     */
    private class SchoolpraatAndroid {
        SchoolpraatAndroid() { }

        @JavascriptInterface
        public void setToken(String token) {
            // If either fragment field is null the call is ignored and nothing is stored.
            if( preferences != null && school != null) {
                SharedPreferences.Editor ed = preferences.edit();
                // The literal "uitloggen" deletes this school's token and any other value replaces
                // it; token must not be null because equals is called on it.
                if(token.equals("uitloggen")) {
                    ed.remove(tevredenheidsToken + school.getVeldid());
                } else {
                    ed.putString(tevredenheidsToken + school.getVeldid(), token);
                }
                // apply updates the in-memory preferences at once, so the next page load already
                // reads the new token.
                ed.apply();
            }
        }
    }
}
