/*
 * Sends the user to the menu's external URL in a browser, at most once automatically and again
 * each time the link text is tapped. The automatic jump happens as soon as the fragment becomes
 * the main focus, or, if focus came before the layout, when the view size becomes available. The
 * two flags keep the automatic path from firing twice.
 */
package com.elrerel.schoolpraatayundo.fragments.actieveSchool.externeUrl;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elrerel.schoolpraatayundo.R;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatFragment;

public class Start extends SchoolPraatFragment {

    /**
     * Set once fragmentIsMainFocus runs; never reset here.
     */
    private boolean heeftMainFocus;
    /**
     * Set by gaNaarLink whenever menu is present, even if the URL is then rejected, so a bad URL
     * is not retried automatically.
     */
    private boolean alNaarToeGestuurd;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (rootView != null) {
            setOnClickListener(R.id.fragmentActieveSchoolExterneUrlStartLinkTextView, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap ignores both flags, so the link opens on every tap.
                    gaNaarLink();
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.createView(R.layout.fragment_actieveschool_externe_url_start, inflater, container);
    }

    @Override
    protected void viewWidthAndHeightAreNowAvailable() {
        super.viewWidthAndHeightAreNowAvailable();

        if (!alNaarToeGestuurd && heeftMainFocus) {
            gaNaarLink();
        }
    }

    @Override
    public void fragmentIsMainFocus() {
        heeftMainFocus = true;

        if (!alNaarToeGestuurd) {
            gaNaarLink();
        }
        super.fragmentIsMainFocus();
    }

    private void gaNaarLink() {
        if (menu != null) {
            alNaarToeGestuurd = true;

            String url = menu.getExterneurl();
            if (url != null && url.length() > 0 && !url.equals("http://") && !url.equals("https://")) {
                openBrowserForUrl(url);
            }
        }
    }

}
