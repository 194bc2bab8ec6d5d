/*
 * Placeholder screen for a section that is not available. It inflates the placeholder layout and,
 * once the activity exists, shows the "not available" menu text when a menu is present.
 */
package com.elrerel.schoolpraatayundo.fragments.actieveSchool.nietBeschikbaar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elrerel.schoolpraatayundo.R;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatFragment;

public class Start extends SchoolPraatFragment {
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		return super.createView( R.layout.fragment_start_placeholder, inflater, container );
	}

	@Override
	public void onActivityCreated( Bundle savedInstanceState ) {
		super.onActivityCreated( savedInstanceState );

		if ( rootView != null ) {
			final TextView placeholder = (TextView)findViewById( R.id.placeholder );

			// The text is only replaced when the label exists and a menu is set; otherwise the
			// layout's own text stays.
			if ( placeholder != null && menu != null ) {
				placeholder.setText( R.string.niet_beschikbaar_menu );
			}
		}
	}
}
