/*
 * Provides an overlay holding a container of dynamically added buttons plus an optional left-hand
 * text. Every button gets one shared internal listener. That listener forwards the press to a view
 * listener and a dialog listener set by the caller, then closes the overlay unless closing was
 * blocked for that press. When auto-reset is on, closing clears the added buttons so the overlay
 * can be refilled.
 */
package com.elrerel.overlay;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrerel.defaultClasses.BaseModel;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.schoolpraatayundo.R;
import com.elrerel.schoolpraatayundo.dataClasses.Teksten;

public class KnoppenOverlay extends Overlay
{
	// PRIVATE DEFINITIONS

	private boolean autoReset;
	private boolean blokkeerSluitenNaKnopDruk;
	private LinearLayout buttonContainer;
	private View.OnClickListener buttonClickListener;
	private DialogInterface.OnClickListener buttonDialogClickListener;
	private TextView leftTekstView;
	
	/**
	 * The block flag is cleared after every press, so setBlokkeerSluitenNaKnopDruk must be called
	 * again for each press that should keep the overlay open. The dialog listener receives a null
	 * dialog and a which of 0.
	 */
	private View.OnClickListener echteButtonClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			if (buttonClickListener != null)
				buttonClickListener.onClick(v);
			
			if (buttonDialogClickListener != null)
				buttonDialogClickListener.onClick(null, 0);
			
			if (!blokkeerSluitenNaKnopDruk)
				sluitView();
			blokkeerSluitenNaKnopDruk = false;
		}
	};
	
	
	
	// CONSTRUCTOR
	
	public KnoppenOverlay(LayoutInflater aLayoutInflater, int tekstID)
	{
		super(aLayoutInflater);
		setup(tekstID);
	}
	
	public KnoppenOverlay(LayoutInflater aLayoutInflater, int tekstID, int aLayoutID)
	{
		super(aLayoutInflater, aLayoutID);
		setup(tekstID);
	}

	

	// PUBLIC DEFINITIONS
	
	public Button addButton(String titel, Object aTag)
	{
		// Uses the knop background and the blauw text colour.
		return addButton(titel, aTag, R.drawable.knop, R.color.blauw);
	}
	
	public Button addButton(String titel, Object aTag, int aBackgroundResourceID, int aKleurID)
	{
		// Returns null when no context is available. When the container is missing, the button is
		// still returned, just not added.
		Button returnValue = null;
		if (BaseModel.getContext() != null)
		{
			returnValue = getButtonMetLinearLayoutParams(aBackgroundResourceID, aKleurID);
			returnValue.setText(titel);
			returnValue.setTag(aTag);
			if (echteButtonClickListener != null)
				returnValue.setOnClickListener(echteButtonClickListener);

			if (buttonContainer != null)
				buttonContainer.addView(returnValue);
		}
		return returnValue;
	}

	@Override
	public void instanceWillBeDestroyed()
	{
		buttonClickListener = null;
		buttonContainer = null;
		buttonDialogClickListener = null;
		echteButtonClickListener = null;
		leftTekstView = null;
		super.instanceWillBeDestroyed();
	}

	@Override
	public void onOpenSluitActie()
	{
		// The divider line is shown only while the left text is visible, checked on each open or
		// close toggle.
		super.onOpenSluitActie();

		if (leftTekstView != null && leftTekstView.getVisibility() == View.VISIBLE)
			setLijntjeAan();
		else
			setLijntjeUit();
	}
	
	public void reset()
	{
		if (buttonContainer != null)
		{
			buttonContainer.removeAllViews();
			// The left text view lives in the same container, so it is added back after clearing
			// and stays hidden until setLeftTekst fills it again.
			buttonContainer.addView(leftTekstView);
			BaseModel.setViewInvisibleWithGone(leftTekstView);
		}
	}
	
	public void setAutoReset(boolean w)
	{
		autoReset = w;
	}
	
	public void setBlokkeerSluitenNaKnopDruk(boolean blokkeerSluitenNaKnopDruk)
	{
		this.blokkeerSluitenNaKnopDruk = blokkeerSluitenNaKnopDruk;
	}

	public void setButtonClickListener(View.OnClickListener aOnClickListener)
	{
		buttonClickListener = aOnClickListener;
	}
	
	public void setButtonDialogClickListener(DialogInterface.OnClickListener aOnClickListener)
	{
		buttonDialogClickListener = aOnClickListener;
	}
	
	public void setLeftTekst(String lefttekst)
	{
		// Null or empty text is ignored and leaves any earlier text showing.
		if (leftTekstView != null && lefttekst != null && !lefttekst.equals(""))
		{
			leftTekstView.setText(lefttekst);
			BaseModel.setViewVisible(leftTekstView);
		}
	}
	
	@Override
	public void setTitel(String aTitel)
	{
		super.setTitel(aTitel);
	}
	
	@Override
	public void setTekst(String aTekst)
	{
		super.setTekst(aTekst);
	}

	public void setTitelAndTekstUseingAppTekstID(int tekstID)
	{
		setTitelAndTekst(tekstID);
	}
	
	@Override
	public void sluitView()
	{
		super.sluitView();
		if (autoReset)
			reset();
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
	
	private void setup(int tekstID)
	{
		setTitelAndTekst(tekstID);
		setLayoutID(R.layout.overlay_knoppen);
		// contentView holds the overlay_knoppen layout only after setLayoutID, so these lookups
		// must follow it.
		buttonContainer = (LinearLayout)contentView.findViewById(R.id.buttonContainer);
		
		leftTekstView = (TextView)contentView.findViewById(R.id.knoppenOverlayLeftTekst);
		setFontTekst(leftTekstView);
	}

}
