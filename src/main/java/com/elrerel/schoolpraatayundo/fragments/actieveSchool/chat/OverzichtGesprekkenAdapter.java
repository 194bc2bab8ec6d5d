/*
 * Binds chat conversations to list rows, one row per conversation. Each row shows an unread badge,
 * the group name, the last message prefixed by its sender, an optional subject, a sub-selection
 * label and a time. Rows are inflated once, with their views cached in a holder stored as the
 * row's tag. The current item and holder are kept in fields, so each call to setViewData binds the
 * row that getView last resolved.
 */
package com.elrerel.schoolpraatayundo.fragments.actieveSchool.chat;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elrerel.defaultClasses.BaseAdapterEigen;
import com.elrerel.schoolpraatayundo.R;
import com.elrerel.schoolpraatayundo.dataClasses.ChatGesprek;
import com.elrerel.schoolpraatayundo.dataClasses.School;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatModel;

public class OverzichtGesprekkenAdapter extends BaseAdapterEigen
{
	private School school;
	private ChatGesprek chatGesprek;
	private String bericht, berichtDoor;
	/**
	 * Colours are resolved once per adapter; the span tints the sender prefix, and red and light
	 * grey tint the time.
	 */
	private ForegroundColorSpan colorSpan = new ForegroundColorSpan(
			SchoolPraatModel.getColorFromResources(R.color.welkomszwart));
	private int rood = SchoolPraatModel.getColorFromResources(R.color.appRood), lichtGrijs = SchoolPraatModel
			.getColorFromResources(R.color.appGrijsLichtTekst);
	private ChatGesprekHolder holder;

	/**
	 * @param school
	 * 		school waar deze gesprekken bij horen
	 */
	public OverzichtGesprekkenAdapter(School school)
	{
		super();
		this.school = school;
	}

	@Override
	public void viewHasBeenDestroyed()
	{
		// Drops the references to views, data and the school once the list's view is gone.
		holder = null;
		chatGesprek = null;
		bericht = null;
		berichtDoor = null;
		colorSpan = null;
		school = null;
		super.viewHasBeenDestroyed();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// The row is passed through the base adapter before binding and again before it is
		// returned.
		convertView = super.getView(position, convertView, parent);
		chatGesprek = (ChatGesprek) getItem(position);

		// A new row is inflated only when no recycled view is available; recycled rows keep their
		// holder in the tag.
		if (convertView == null) convertView = getConvertView(parent);

		holder = (ChatGesprekHolder) convertView.getTag();

		// Rows without a holder or item are returned unbound.
		if (holder != null && chatGesprek != null)
		{
			setViewData();
		}

		return super.getView(position, convertView, parent);
	} //getView

	private View getConvertView(ViewGroup parent)
	{
		View convertView = inflater.inflate(R.layout.listview_chat_gesprek_item, parent, false);
		holder = new ChatGesprekHolder();
		holder.badge = convertView.findViewById(R.id.listViewChatGesprekItemTextViewBadge);
		holder.groepNaam = convertView.findViewById(R.id.listViewChatGesprekItemTextViewGroepNaam);
		holder.laatsteBericht = convertView.findViewById(R.id.listViewChatGesprekItemTextViewBericht);
		holder.onderwerp = convertView.findViewById(R.id.listViewChatGesprekItemTextViewOnderwerp);
		holder.subSelectie = convertView.findViewById(R.id.listViewChatGesprekItemTextViewSubSelectie);
		holder.tijdstip = convertView.findViewById(R.id.listViewChatGesprekItemTextViewTijdstip);

		convertView.setTag(holder);
		return convertView;
	} //getConvertView

	private void setViewData()
	{
		if (holder != null && chatGesprek != null)
		{
			int ongelezenBerichten = chatGesprek.getNumberOfOngelezenBerichten();

			if (holder.badge != null)
			{
				// The badge is gone for zero or negative counts, so it takes no space in the row.
				if (ongelezenBerichten > 0)
				{
					holder.badge.setText(String.valueOf(ongelezenBerichten));
					SchoolPraatModel.setViewVisible(holder.badge);
				}
				else SchoolPraatModel.setViewInvisibleWithGone(holder.badge);
			}
			
			if (holder.groepNaam != null)
			{
				// With a known school the group name includes its level; otherwise the plain name
				// is used.
				if (school != null)
				{
					holder.groepNaam.setText(chatGesprek.getGroepNaamMetNiveau(school));
				}
				else holder.groepNaam.setText(chatGesprek.getGroepNaam());
			}

			if (holder.laatsteBericht != null)
			{
				bericht = chatGesprek.getLaatste_bericht();
				berichtDoor = chatGesprek.getLaatste_bericht_door();
				// The text is blanked when either part is null or both are empty; if only one is
				// empty, the "sender: message" form is still built.
				if (bericht == null || berichtDoor == null || (bericht.isEmpty() && berichtDoor.isEmpty()))
				{
					holder.laatsteBericht.setText("");
				}
				else
				{
					SpannableString ss = new SpannableString(berichtDoor + ": " + bericht);
					// The span covers the sender plus the colon: for sender "abc" and message "hi"
					// the text is "abc: hi" and positions 0 to 4 ("abc:") are coloured.
					ss.setSpan(colorSpan, 0, berichtDoor.length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					holder.laatsteBericht.setText(ss);
				}
			}
			if (holder.onderwerp != null)
			{
				if (chatGesprek.getOnderwerp() == null || chatGesprek.getOnderwerp().isEmpty())
				{
					// The subject view is gone when there is no subject, so rows without a subject
					// collapse.
					SchoolPraatModel.setViewInvisibleWithGone(holder.onderwerp);
				}
				else
				{
					SchoolPraatModel.setViewVisible(holder.onderwerp);
					holder.onderwerp.setText(chatGesprek.getOnderwerp());
				}
			}
			if (holder.subSelectie != null) holder.subSelectie.setText(chatGesprek.getSub_selectieVisueel());
			if (holder.tijdstip != null)
			{
				holder.tijdstip.setText(chatGesprek.getTijdstipVisueel());
				// The time is red whenever there are unread messages and light grey when there are
				// none.
				if (ongelezenBerichten == 0)
				{
					holder.tijdstip.setTextColor(lichtGrijs);
				}
				else holder.tijdstip.setTextColor(rood);
			}
		} //!null
	} //setViewData

	private class ChatGesprekHolder
	{
		private TextView badge, groepNaam, laatsteBericht, onderwerp, subSelectie, tijdstip;
	}
}
