/*
 * List adapter whose rows are either news items (image plus title) or a "load more" item. getView
 * first sorts the item by exact class into nieuwsItem or meerLadenItem. getConvertView then reuses
 * or inflates a row, and the holder stored in its tag is filled. News rows without a local image
 * show the placeholder and queue a download of the online image, and the second and third images
 * are queued the same way.
 */
package com.elrerel.schoolpraatayundo.fragments.actieveSchool.nieuws;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrerel.defaultClasses.BaseAdapterEigen;
import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.image.ImageManager;
import com.elrerel.schoolpraatayundo.R;
import com.elrerel.schoolpraatayundo.dataClasses.MeerLadenItem;
import com.elrerel.schoolpraatayundo.dataClasses.Nieuws;

public class NieuwsAdapter extends BaseAdapterEigen {
	
	public final class NieuwsView {
		public ImageView afbeelding;
		public TextView text;
	}
	
	/**
	 * Cleared and set again at the start of each getView, before getConvertView reads it to choose
	 * the row type.
	 */
	private Nieuws nieuwsItem;
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		super.getView(position, convertView, parent);
		
		NieuwsView nieuwsHolder = null;
		MeerLadenItem.MeerLadenItemHolder meerLadenHolder = null;
		
		nieuwsItem = null;
		meerLadenItem = null;
		
		if (getItem(position) != null) {
			BaseObject item = getItem(position);
			
			Class<? extends BaseObject> itemClass;
			itemClass = item.getClass();
			if (itemClass.equals(Nieuws.class)) {
				nieuwsItem = (Nieuws) item;
			} else if (itemClass.equals(MeerLadenItem.class)) {
				meerLadenItem = (MeerLadenItem) item;
			}
		}
		
		convertView = getConvertView(convertView, parent);
		
		// The tag holder tells which kind of row this view is. A row without a holder is returned
		// unfilled.
		Object holder = convertView.getTag();
		if (holder != null) {
			Class<? extends Object> holderClass = holder.getClass();
			
			if (holderClass.equals(NieuwsView.class)) {
				nieuwsHolder = (NieuwsView) holder;
			} else if (holderClass.equals(MeerLadenItem.MeerLadenItemHolder.class)) {
				meerLadenHolder = (MeerLadenItem.MeerLadenItemHolder) holder;
			}
		}
		
		if (holder != null) {
			if (nieuwsHolder != null && nieuwsItem != null) {
				nieuwsHolder.text.setText(nieuwsItem.getTitel());
				
				// A local path is loaded scaled to breedte x hoogte. An online-only image gets the
				// placeholder plus a queued download, and no image at all gets just the
				// placeholder.
				if (!nieuwsItem.getAfbeeldingApp().equals("")) {
					ImageManager.fetchBitmapScaledThreaded(nieuwsItem.getAfbeeldingApp(), breedte, hoogte, false, nieuwsHolder.afbeelding);
				} else if (!nieuwsItem.getAfbeeldingOnline().equals("")) {
					nieuwsHolder.afbeelding.setImageDrawable(placeholder);
					addDownload(nieuwsItem.getDownloadAfbeelding());
				} else {
					nieuwsHolder.afbeelding.setImageDrawable(placeholder);
				}
				
				// The second and third images are queued only when their local path is empty and
				// an online address exists.
				if (nieuwsItem.getAfbeelding2App() != null && nieuwsItem.getAfbeelding2App().equals("")) {
					if (nieuwsItem.getAfbeeldingOnline2() != null && !nieuwsItem.getAfbeeldingOnline2().equals(""))
						addDownload(nieuwsItem.getDownloadAfbeelding2());
				}
				if (nieuwsItem.getAfbeelding3App() != null && nieuwsItem.getAfbeelding3App().equals("")) {
					if (nieuwsItem.getAfbeeldingOnline3() != null && !nieuwsItem.getAfbeeldingOnline3().equals(""))
						addDownload(nieuwsItem.getDownloadAfbeelding3());
				}
			} else if (meerLadenItem != null && meerLadenHolder != null) 
				setMeerLadenItemData(meerLadenHolder, R.string.meer_nieuws_laden);
		}
		
		return convertView;
	}
	
	/**
	 * Without a view or tag, a new row is built for whichever item type is set. If neither type is
	 * set, the view passes through unchanged.
	 */
	private View getConvertView(View convertView, ViewGroup parent) {
		if (convertView != null && convertView.getTag() != null) {
			Object holder = convertView.getTag();
			
			if (nieuwsItem != null && !holder.getClass().getSuperclass().equals(NieuwsView.class)) {
				convertView = getNieuwsView(convertView, parent);
			} else if (meerLadenItem != null && !holder.getClass().equals(MeerLadenItem.MeerLadenItemHolder.class)) {
				convertView = getMeerLadenItemView(convertView, parent);
			}
		} else {
			if (nieuwsItem != null) {
				convertView = getNieuwsView(convertView, parent);
			} else if (meerLadenItem != null) {
				convertView = getMeerLadenItemView(convertView, parent);
			}
		}
		
		return convertView;
	}
	
	private View getNieuwsView(View convertView, ViewGroup parent) {
		// The old view's tag is cleared before a new row replaces it.
		if (convertView != null) convertView.setTag(null);
		
		convertView = inflater.inflate(R.layout.listview_afbeelding_en_tekst_item, parent, false);
		
		NieuwsView nHolder = new NieuwsView();
		nHolder.afbeelding = (ImageView) convertView.findViewById(R.id.Afbeelding);
		nHolder.text = (TextView) convertView.findViewById(R.id.Text);
		
		// A minimum size keeps the thumbnail area the same while the placeholder is shown or an
		// image is loading.
		nHolder.afbeelding.setMinimumWidth(breedte);
		nHolder.afbeelding.setMinimumHeight(hoogte);
		
		convertView.setTag(nHolder);
		
		return convertView;
	}
}
