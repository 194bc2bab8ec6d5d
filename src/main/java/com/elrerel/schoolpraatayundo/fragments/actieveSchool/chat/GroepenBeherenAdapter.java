/*
 * List adapter that shows each GroepSelectieItem as one text row with an alternating background, a
 * group name chosen by mode, and a delete icon on selected rows. getView takes the base row or
 * inflates one tagged with a Holder, then setViewData fills it. The current item and holder are
 * kept in fields shared between those two calls. When groepSelectie is true, plain names are shown
 * and no icon; otherwise niveauSelectie picks between the name for one level and the name based on
 * the school's level count.
 */
package com.elrerel.schoolpraatayundo.fragments.actieveSchool.chat;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elrerel.defaultClasses.BaseAdapterEigen;
import com.elrerel.image.ImageManager;
import com.elrerel.schoolpraatayundo.R;
import com.elrerel.schoolpraatayundo.dataClasses.GroepSelectieItem;
import com.elrerel.schoolpraatayundo.dataClasses.School;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatModel;

public class GroepenBeherenAdapter extends BaseAdapterEigen
{
	private Holder holder;
	private School school;
	
	boolean niveauSelectie;
	boolean groepSelectie;
	private int niveau;
	
	private int lichtGrijs, wit;
	
	private Drawable delete;
	
	private GroepSelectieItem groepSelectieItem;
	
	/**
	 * Defaults groepSelectie to false, which both fragments rely on for level-based names and the
	 * delete icon.
	 */
	public GroepenBeherenAdapter(School school, boolean niveauSelectie, int niveau)
	{
		this(school, niveauSelectie, niveau, false);
	}
	
	public GroepenBeherenAdapter(School school, boolean niveauSelectie, int niveau, boolean groepSelectie)
	{
		lichtGrijs = SchoolPraatModel.getColorFromResources(R.color.appGrijsLicht);
		wit = SchoolPraatModel.getColorFromResources(R.color.white);
		
		delete = ImageManager.fetchDrawableResource(R.drawable.icon_delete);
		
		this.school = school;
		
		this.niveauSelectie = niveauSelectie;
		this.niveau = niveau;
		
		this.groepSelectie = groepSelectie;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View rowView = super.getView(position, convertView, parent);

		// The item is stored in a field because setViewData reads it and not a parameter.
		groepSelectieItem = (GroepSelectieItem) getItem(position);
		
		if(rowView == null)
		{
			rowView = getConvertView(parent);
		}
		
		// The holder comes from the row tag; rows without one, or null items, are returned
		// unfilled.
		if((holder = (Holder) rowView.getTag()) != null && groepSelectieItem != null)
		{
			setViewData(position);
		}

		return rowView;
	}
	
	/**
	 * After this, school and delete are null, so rows fall back to plain names and no icon.
	 */
	@Override
	public void viewHasBeenDestroyed()
	{
		groepSelectieItem = null;
		holder = null;
		delete = null;
		school = null;
		
		super.viewHasBeenDestroyed();
	}
	
	private View getConvertView(ViewGroup parent)
	{
		View rowView = inflater.inflate(R.layout.listview_chat_gesprek_groepen_beheren_item, parent, false);
		
		holder = new Holder();
		
		holder.groepNaam = (TextView) rowView.findViewById(R.id.listViewChatGesprekGroepenBeherenGroepNaam);
		
		rowView.setTag(holder);
		
		return rowView;
	}
	
	private void setViewData(int position)
	{
		if(holder != null && groepSelectieItem != null && groepSelectieItem.getGroep() != null && holder.groepNaam != null)
		{
			setBackgroundNietGeselecteerd(holder.groepNaam, position);
			
			// With groepSelectie on, or no school, the plain group name is used.
			if(school != null && !groepSelectie)
			{
				if(niveauSelectie)
				{
					holder.groepNaam.setText(groepSelectieItem.getGroep().getNaamNiveau(niveau));
				}
				else
				{
					holder.groepNaam.setText(groepSelectieItem.getGroep().getNaamNiveauAfhankelijk(school.getGroepsniveau_aantal()));
				}
			}
			else
			{
				holder.groepNaam.setText(groepSelectieItem.getGroep().getNaam());
			}
			
			if(groepSelectieItem.isGeselecteerd() && !groepSelectie)
			{
				holder.groepNaam.setCompoundDrawablesWithIntrinsicBounds(null, null, delete, null);
			}
			else
			{
				holder.groepNaam.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			}
		}
	}
	
	private void setBackgroundNietGeselecteerd(View view, int position)
	{
		if(view != null)
		{
			// Even positions are light grey and odd ones white: rows 0, 1, 2 become grey, white,
			// grey.
			if(position % 2 == 0)
			{
				view.setBackgroundColor(lichtGrijs);
			}
			else
			{
				view.setBackgroundColor(wit);
			}
		}
	}
	
	private class Holder
	{
		public TextView groepNaam;
	}
}
