/*
 * Builds a panel from a layout and keeps it detached until opened, when it is added on top of the
 * activity's content view. Closing removes it again, hides the on-screen keyboard and notifies an
 * optional listener. Subclasses put their own body into the contentView frame through setLayoutID
 * and fill the title and text views. The panel consumes all touches, so views beneath it cannot be
 * tapped while it is open.
 */
package com.elrerel.overlay;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrerel.defaultClasses.BaseListener;
import com.elrerel.defaultClasses.BaseModel;
import com.elrerel.schoolpraatayundo.R;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatModel;

public class Overlay extends OverlayHelper
{
	// PRIVATE DECLARATIONS
	
	private boolean isViewOpen;
	private int layoutID;
	private RelativeLayout mainView;
	private TextView sluit;
	private TextView title;
	private TextView tekst;
	private BaseListener sluitListener;
	private ViewGroup rootView;
	
	protected LayoutInflater inflater;
	protected FrameLayout contentView;
	private View lijntje;
	
	
	
	// CONSTRUCTOR & DE-CONSTRUCTOR
	
	public Overlay(LayoutInflater aLayoutInflater)
	{
		setup(aLayoutInflater, R.layout.overlay);
	}
	
	public Overlay(LayoutInflater aLayoutInflater, int aLayoutID)
	{
		setup(aLayoutInflater, aLayoutID);
	}
	
	public void instanceWillBeDestroyed()
	{
		title = null;
		tekst = null;
		sluit = null;
		lijntje = null;
		rootView = null;
		mainView = null;
		contentView = null;
		inflater = null;
		sluitListener = null;
	}

	

	// PUBLIC DEFINITIONS
	
	public boolean isViewOpen()
	{
		return isViewOpen;
	}
	
	/**
	 * Toggles the panel: an open one is closed through sluitView, and a closed one is attached and
	 * raised above its siblings. Nothing happens when no root view was found.
	 */
	public void onOpenSluitActie()
	{
		if (rootView != null)
		{
			if (isViewOpen)
				sluitView();
			else
			{
				isViewOpen = true;
				rootView.addView(mainView);
				mainView.bringToFront();
			}
		}
	}
	
	public void setSluitListener(BaseListener aListener)
	{
		sluitListener = aListener;
	}
	
	public void sluitView()
	{
		SchoolPraatModel.closeOnScreenKeyboard();
		isViewOpen = false;
		rootView.removeView(mainView);
		
		if (sluitListener != null)
			sluitListener.onActionCompleted(this);
	}
	
	
	
	// PROTECTED DECLARATIONS
	
	protected void setLijntjeAan()
	{
		BaseModel.setViewVisible(lijntje);
	}

	protected void setLijntjeUit()
	{
		BaseModel.setViewInvisibleWithGone(lijntje);
	}

	protected void setTitel(String aTitel)
	{
		title.setText(aTitel);
	}
	
	protected void setTekst(String aTekst)
	{
		tekst.setText(aTekst);
	}
	
	protected void setLayoutID(int layoutID)
	{
		// layoutID starts at 0, so the first ID always loads. Repeating the current ID does
		// nothing, while a different ID adds another layout next to the earlier one.
		if (this.layoutID != layoutID)
		{
			this.layoutID = layoutID;
			loadLayout();
		}
	}
	
	

	// PRIVATE DEFINITIONS
	private void loadLayout()
	{
		// The layout's root must be a RelativeLayout or the cast fails.
		RelativeLayout addLayout = (RelativeLayout)inflater.inflate(layoutID, null);
		contentView.addView(addLayout);
	}
	
	private void setListeners()
	{
		sluit.setOnClickListener(new View.OnClickListener()
		{
            public void onClick(View v)
            {
    			sluitView();
		    }
		});
		
		mainView.setOnTouchListener(new View.OnTouchListener()
		{	
        	public boolean onTouch(View v, MotionEvent event)
        	{
        		// Returning true on every event swallows touches on the panel; only the up event
        		// becomes a click on the panel itself.
        		if (event.getAction() == MotionEvent.ACTION_UP)
        			v.performClick();
        		return true;
        	}
		});
	}
	
	private void setup(LayoutInflater aLayoutInflater, int aLayoutID)
	{
		inflater = aLayoutInflater;
		// Requires a current activity; the panel attaches to its android.R.id.content view.
		rootView = (ViewGroup)BaseModel.getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
		
		mainView = (RelativeLayout)inflater.inflate(aLayoutID, null);
		contentView = (FrameLayout)mainView.findViewById(R.id.content);
		
		tekst = (TextView)mainView.findViewById(R.id.overlayTekst);
		title = (TextView)mainView.findViewById(R.id.overlayTitel);
		sluit = (TextView)mainView.findViewById(R.id.sluiten);
		lijntje = (View)mainView.findViewById(R.id.overlayLijntje);
		
		setFontTekst(tekst);
		setFontTitle(title);
		
		setListeners();
	}

}
