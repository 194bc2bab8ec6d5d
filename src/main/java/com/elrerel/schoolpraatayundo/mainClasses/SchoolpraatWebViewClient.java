package com.elrerel.schoolpraatayundo.mainClasses;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

import com.elrerel.defaultClasses.BaseActivity;

public class SchoolpraatWebViewClient extends WebViewClient
{
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		boolean returnvalue = false; //Als false returned zal de webview hem inladen
		
		if (url != null && !(url.isEmpty()) && view != null)
		{
			// The host is lowercased with Locale.ROOT so the device language cannot change the
			// comparisons. A URL without a host, such as mailto:, goes to an external app.
			String host = Uri.parse(url).getHost();
			host = (host == null) ? "" : host.toLowerCase(Locale.ROOT);
			if (host.equals("192.168.0.11") || host.equals("chatportal.example") || host.endsWith(".chatportal.example")) //Eigen site: in de webview laten laden
			{
				if (!(url.contains("phpimg"))) //phpimg urls gaan wel buiten de app open
				{
					return returnvalue;
				}
			}
			
			// With no activity this returns false, and the web view loads the URL itself.
			BaseActivity activity = SchoolPraatModel.getActivity();
			if (activity != null)
			{
				activity.setStopTheFinishOfAnActiviy(true);
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				activity.startActivity(browserIntent);
				returnvalue = true;
			}
		}
		
		return returnvalue;
	}
}
