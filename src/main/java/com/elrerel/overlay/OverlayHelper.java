/*
 * Creates buttons for overlays with a shared look: Large Inverse text appearance, 20sp centred
 * text, and optional background and colour resources. Padding and top margin come from dimension
 * resources, read once into static fields. The font methods are empty hooks that subclasses can
 * override.
 */
package com.elrerel.overlay;

import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrerel.defaultClasses.BaseModel;
import com.elrerel.schoolpraatayundo.R;

public class OverlayHelper
{
	private static int knopPaddingLeft;
	private static int knopPaddingTop;
	private static int knopPaddingRight;
	private static int knopPaddingBottom;
	private static int marginTop;
	
	public Button getButton(int aBackgroundID, int aKleurID)
	{
		Button returnValue = null;
		
		setupKnop();
		returnValue = new Button(BaseModel.getContext());
		returnValue.setTextAppearance(BaseModel.getContext(), android.R.style.TextAppearance_Large_Inverse);
		// A resource ID of 0 or less skips the background or colour, leaving the platform default.
		if (aBackgroundID > 0)
			returnValue.setBackgroundResource(aBackgroundID);
		if (aKleurID > 0)
			returnValue.setTextColor(BaseModel.getColorStateListFromResources(aKleurID));
		returnValue.setPadding(knopPaddingLeft, knopPaddingTop, knopPaddingRight, knopPaddingBottom);
		// Set after setTextAppearance so the 20sp size overrides the appearance's size.
		returnValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		returnValue.setGravity(Gravity.CENTER);
		setFontButton(returnValue);
		
		return returnValue;
	}
	
	public Button getButtonMetLinearLayoutParams(int aBackgroundID, int aKleurID)
	{
		Button returnValue = getButton(aBackgroundID, aKleurID);
		// Full width and content height, separated from the previous button by the top margin.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.topMargin = marginTop;
		returnValue.setLayoutParams(params);

		return returnValue;
	}
	
	private void setupKnop()
	{
		// A left padding of 0 marks the values as not loaded; if that dimension really is 0, all
		// five are read again on each call.
		if (knopPaddingLeft == 0)
		{
			knopPaddingLeft = (int)BaseModel.getDimensionFromResource(R.dimen.knop_padding_left);
			knopPaddingTop = (int)BaseModel.getDimensionFromResource(R.dimen.knop_padding_top);
			knopPaddingRight = (int)BaseModel.getDimensionFromResource(R.dimen.knop_padding_right);
			knopPaddingBottom = (int)BaseModel.getDimensionFromResource(R.dimen.knop_padding_bottom);
			marginTop = (int)BaseModel.getDimensionFromResource(R.dimen.knop_margin_top);
		}
	}
	
	public void setFontButton(Button aButton)
	{}
	
	public void setFontTekst(TextView aTextView)
	{}

	public void setFontTitle(TextView aTextView)
	{}

}
