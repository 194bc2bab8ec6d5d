/*
 * Shows the conversation planner web page for the active school in a WebView. onActivityCreated
 * finds the WebView, enables JavaScript and attaches a SchoolpraatWebViewClient through
 * setListeners. The page is loaded only later, in viewWidthAndHeightAreNowAvailable, from a URL
 * built from the school's veldid and the parent and teacher tokens stored in shared preferences
 * under keys ending in that veldid. onDestroyView detaches the client and drops both references.
 */
package com.elrerel.schoolpraatayundo.fragments.actieveSchool.gesprekken;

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

/**
 * In dit fragment wordt er door een webview de gesprekplanner weergegeven.
 * Vandaar dat er een aantal velden gevuld moeten
 * zijn die per school anders zijn.
 * Zoals:
 * 1. schoolid
 * 2. token van de ouder
 * 3. token van de docent
 */
public class Start extends SchoolPraatFragment {
	
	private WebView webView;
	private WebViewClient webViewClient;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (rootView != null) {
			// Looked up only when rootView exists; otherwise webView stays null and every later
			// step that needs it is skipped.
			webView = (WebView) findViewById(R.id.fragmentActieveSchoolGesprekkenWebview);

			// The client is created even without a WebView, but setListeners attaches it only when
			// webView is non-null.
			webViewClient = new SchoolpraatWebViewClient();

			if (webView != null) {
				WebSettings webSettings = webView.getSettings();
				if(webSettings != null)
					webSettings.setJavaScriptEnabled(true);
			}
		}
		setListeners();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.createView(R.layout.fragment_actieveschool_gesprekken_start, inflater, container);
	}

	@Override
	public void onDestroyView() {
		if (webView != null){
			// The client is detached before the reference is dropped, so the WebView no longer
			// points to this fragment's client once the view is gone.
			webView.setWebViewClient(null);
			webView = null;
		}
		webViewClient = null;

		super.onDestroyView();
	}

	@Override
	protected void viewWidthAndHeightAreNowAvailable() {
		// Nothing is loaded unless both the WebView and the school are present, but the superclass
		// call below still runs.
		if(webView != null && school != null){
			// 150 is only an initial capacity, and the builder grows if the URL is longer.
			StringBuilder url = new StringBuilder(150);
			url.append("https://www.planner.example/gesprekplanner.php?viaapp=j&schoolid=");
			url.append(school.getVeldid());

			SharedPreferences sharedPreferences = SchoolPraatModel.getSharedPreferences();
			// Without preferences the URL ends after the schoolid parameter, with no token
			// parameters.
			if(sharedPreferences != null){
				url.append("&tokenouder=");
				// For veldid 12 this reads key "tokenouder_12". A missing key gives an empty
				// value, so the parameter is still sent, just empty.
				url.append(sharedPreferences.getString("tokenouder_" + school.getVeldid(), ""));

				url.append("&tokendocent=");
				url.append(sharedPreferences.getString("tokendocent_" + school.getVeldid(), ""));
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
