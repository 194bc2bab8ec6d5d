package com.elrerel.schoolpraatayundo.fragments.actieveSchool.informatie;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrerel.defaultClasses.BaseAdapterEigen;
import com.elrerel.defaultClasses.BaseHandler;
import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.image.ImageManager;
import com.elrerel.listeners.BaseHandlerDataChangedListener;
import com.elrerel.schoolpraatayundo.R;
import com.elrerel.schoolpraatayundo.dataClasses.InformatieHS;
import com.elrerel.schoolpraatayundo.dataClasses.Menu;
import com.elrerel.schoolpraatayundo.handlers.InformatieHSHandler;

import java.util.List;

public class InformatieAdapter extends BaseAdapterEigen {
	private Menu menu;
	/**
	 * Kept so the listener can be removed from the same handler in viewHasBeenDestroyed.
	 */
	private BaseHandler handler;

	public InformatieAdapter(Menu menu) {
		super();
		this.menu = menu;
	}

	@Override
	public void setBaseHandlerDataChangedListener(BaseHandler baseHandler) {
		this.handler = baseHandler;
		if (baseHandler != null) {
			// The listener field is set by its initializer before any constructor body runs, so it
			// is non-null here until viewHasBeenDestroyed clears it.
			baseHandler.setBaseHandlerDataChangedListener(baseHandlerDataChangedListener);
		}
	}

	@Override
	public void viewHasBeenDestroyed() {
		menu = null;
		if (handler != null) {
			handler.removeBaseHandlerDataChangedListener(baseHandlerDataChangedListener);
			handler = null;
		}
		// Cleared only after it has been removed from the handler, so the handler keeps no
		// reference to it.
		baseHandlerDataChangedListener = null;

		super.viewHasBeenDestroyed();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		super.getView(position, convertView, parent);
		InformatieHS object = (InformatieHS) getItem(position);
		// traag
		if (convertView == null) {
			// A row is inflated only when there is no recycled view. Its image gets the minimum
			// size breedte by hoogte from the base adapter.
			convertView = inflater.inflate(R.layout.listview_afbeelding_en_tekst_item, parent, false);

			informatie = new Informatie();
			informatie.afbeelding = (ImageView) convertView.findViewById(R.id.Afbeelding);
			informatie.text = (TextView) convertView.findViewById(R.id.Text);

			informatie.afbeelding.setMinimumWidth(breedte);
			informatie.afbeelding.setMinimumHeight(hoogte);

			convertView.setTag(informatie);
		}
		// Read back from the tag for both new and recycled rows. The informatie field is only
		// scratch storage shared across calls.
		informatie = (Informatie) convertView.getTag();

		if (object != null) {
			informatie.text.setText(object.getTitel());
			// The app image takes precedence over the online one. Both getters must return
			// non-null here, because equals is called on their results.
			if (!object.getAfbeeldingApp().equals("")) {
				ImageManager.fetchBitmapScaledThreaded(object.getAfbeeldingApp(), breedte, hoogte, false, informatie.afbeelding);
			} else if (!object.getAfbeeldingOnline().equals("")) {
				informatie.afbeelding.setImageDrawable(placeholder);
				// The placeholder stays in place while the item's download is queued through the
				// base adapter.
				addDownload(object.getDownloadAfbeelding());
			} else {
				informatie.afbeelding.setImageDrawable(placeholder);
			}
		}

		return convertView;
	}

	public final class Informatie {
		public ImageView afbeelding;
		public TextView text;
	}
	
	private BaseHandlerDataChangedListener baseHandlerDataChangedListener = new BaseHandlerDataChangedListener() {

		@Override
		public void objectArrayHasChanged(List<BaseObject> updatedObjects) {
			// The check compares exact classes, so a subclass of InformatieHSHandler does not
			// reload the objects, but the list is still notified.
			if (handler != null && handler.getClass().equals(InformatieHSHandler.class)) {
				setObjects(((InformatieHSHandler) handler).getAlleHoodstukkenVoorMenu(menu));
			}
			notifyDataSetChangedThreadSafe();
		}

	};

	/**
	 * Shared holder reference, overwritten on every getView call.
	 */
	private Informatie informatie;
}
