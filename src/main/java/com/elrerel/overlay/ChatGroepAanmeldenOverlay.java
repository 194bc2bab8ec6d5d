/*
 * Shows an overlay for signing in to a chat group. It loads its title and body from the text store
 * and places an input layout with student-name and password fields into the overlay's content
 * area. Both the sign-in and cancel buttons go to one caller-supplied click listener, which must
 * tell them apart by the clicked view. The entered values are read back through the getters, and
 * the name field can be hidden with GONE when the caller does not need it.
 */
package com.elrerel.overlay;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.elrerel.defaultClasses.Factory;
import com.elrerel.schoolpraatayundo.R;
import com.elrerel.schoolpraatayundo.dataClasses.Teksten;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatModel;

public class ChatGroepAanmeldenOverlay extends Overlay
{
	// PRIVATE DEFINITIONS
	
	private View.OnClickListener buttonClickListener;
	private EditText naamLeerling;
	private EditText wachtwoord;
	
	
	
	// CONSTRUCTOR & DE-CONSTRUCTOR
	
	public ChatGroepAanmeldenOverlay(LayoutInflater aLayoutInflater, View.OnClickListener aOnClickListener, boolean naamLeerlingIsZichtbaar)
	{
		super(aLayoutInflater);
		// The listener must be stored before setup, because setup attaches it to the buttons.
		buttonClickListener = aOnClickListener;
		setup(naamLeerlingIsZichtbaar);
		// The divider line is always hidden for this overlay.
		setLijntjeUit();
	}

	@Override
	public void instanceWillBeDestroyed()
	{
		buttonClickListener = null;
		super.instanceWillBeDestroyed();
	}


	
	// GETTERS
	
	public String getNaamLeerling()
	{
		// Returns an empty string when the field was not found, so callers never get null.
		if (naamLeerling != null)
			return naamLeerling.getText().toString();
		return "";
	}

	public String getWachtwoord()
	{
		if (wachtwoord != null)
			return wachtwoord.getText().toString();
		return "";
	}
	
	
	
	// PRIVATE DEFINITIONS
	
	private void setTitelAndTekst(int aTekstID)
	{
		Teksten tekst = (Teksten)Factory.getTekstenHandlerInstance().getObjectByID(aTekstID);
		if (tekst != null)
		{
			setTitel(tekst.getTitel());
			setTekst(tekst.getTekst());
		}
	}
	
	private void setup(boolean naamLeerlingIsZichtbaar)
	{
		setTitelAndTekst(34);
		setLayoutID(R.layout.overlay_chat_groep_aanmelden);
		if (contentView != null)
		{
			naamLeerling = (EditText)contentView.findViewById(R.id.overlayChatGroepAanmeldenEditTextNaamleerling);
			wachtwoord = (EditText)contentView.findViewById(R.id.overlayChatGroepAanmeldenEditTextWachtwoord);
			if (!naamLeerlingIsZichtbaar)
				SchoolPraatModel.setViewInvisibleWithGone(naamLeerling);
			Button aanmeldenButton = (Button)contentView.findViewById(R.id.overlayChatGroepAanmeldenButtonAanmelden);
			if (aanmeldenButton != null)
				aanmeldenButton.setOnClickListener(buttonClickListener);
			Button annulerenButton = (Button)contentView.findViewById(R.id.overlayChatGroepAanmeldenButtonAnnuleren);
			if (annulerenButton != null)
				annulerenButton.setOnClickListener(buttonClickListener);
		}
	}

}
