package com.elrerel.defaultClasses;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elrerel.download.Download;
import com.elrerel.download.DownloadHandler;
import com.elrerel.image.ImageManager;
import com.elrerel.listeners.BaseHandlerDataChangedListener;
import com.elrerel.listeners.DownloadListener;
import com.elrerel.schoolpraatayundo.R;
import com.elrerel.schoolpraatayundo.dataClasses.HeaderItem;
import com.elrerel.schoolpraatayundo.dataClasses.MeerLadenItem;
import com.elrerel.schoolpraatayundo.dataClasses.School;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BaseAdapterEigen extends BaseAdapter {

	/* Deze stelt de titel van een bepaald HEADERITEM voor in een LijstView. (bijvoorbeeld: Algemene Nieuwsberichten) */
	protected HeaderItem headerItem;

	/* Deze stelt de titel van een bepaald MEERLADENITEM voor in een LijstView. (bijvoorbeeld: Meer laden...) */
	protected MeerLadenItem meerLadenItem;

	/* Inflater voor het aanmaken van de views */
	protected LayoutInflater inflater;

	protected List<BaseObject> objects;

	/* Downloads */
	protected HashMap<String, Object> downloads;

	/* 
	 * Eigen implementatie van de 'DownloadListener'.
	 */
	protected DownloadListener downloadListener = new DownloadListener() {

		@Override
		public void fileRegisterdToBeDownloaded(Download download) {
			/* Mogelijkheid voor subklassen om dit over te nemen */
			onFileRegisterdToBeDownloaded(download);
		}	

		@Override
		public boolean fileDownloaded(Download download) {
			/* Mogelijkheid voor subklassen om dit over te nemen */
			return onFileDownloaded(download);
		}

		@Override
		public void downloadProgress(Download download, int currentBytes) {
		}

		@Override
		public void fileDownloadedButAlreadyHandled(Download download) {
			/* Mogelijkheid voor subklassen om dit over te nemen */
			onFileDownloadedButAlreadyHandled(download);
		}
	};

	/* Geeft aan of de downloadListener al bij de DownloadHandler geregistreerd is */
	private boolean listenerSet;

	private Runnable runnable = new Runnable() {		
		@Override
		public void run() {
			notifyDataSetChanged();
		}
	};

	/* 
	 * Handler:
	 * 
	 * - data
	 * - ...
	 */
	private BaseHandler handler;

	/* Zal de Drawable weergeven indien er geen afbeelding available is */
	protected Drawable placeholder;
	protected int breedte;
	protected int hoogte;

	/* Laat toe om te registreren dat een gedownload file de placeholder-Imageview van de school betreft en dit dan op te vangen !!! SPECIAAL GEVAL !!! */
	private String schoolPlaceholderDownloadIdentifier;

	/* Wordt "toegepast" op de MeerLaden-Item wanneer hier op geklikt wordt */
	private View.OnClickListener meerLadenClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
            if (view != null) {
                if (view.getTag() != null) {
					// The tag class is compared exactly, so only load-more rows trigger loading
					// and header rows tagged with another holder are ignored.
					if (view.getTag().getClass().equals(MeerLadenItem.MeerLadenItemHolder.class)) {
						if (handler != null) {
							MeerLadenItem.MeerLadenItemHolder holder = (MeerLadenItem.MeerLadenItemHolder) view.getTag();

                            if (holder != null) {
								handler.loadMoreData(holder.data);
							}
						}
					}
				}
			}
		}
    };

	private BaseHandlerDataChangedListener baseHandlerDataChangedListener = new BaseHandlerDataChangedListener() {

		@Override
		public void objectArrayHasChanged(List<BaseObject> objectList) {
			// Handler changes may arrive on any thread, so the list is replaced on the UI thread;
			// with no activity the change is dropped.
			Activity activity = SchoolPraatModel.getActivity();

			if (activity != null) {
				activity.runOnUiThread(new Runnable( ) {
					@Override
					public void run() {						
						setObjects(objectList);
						notifyDataSetChangedThreadSafe();
					}
				});
			}
		}
	};

	public BaseAdapterEigen() {
		super();

		inflater = LayoutInflater.from(BaseModel.getActivity());	
		objects = new ArrayList<BaseObject>();
		downloads = new HashMap<String, Object>();

		// The bundled placeholder sets breedte and hoogte; a school placeholder set later replaces
		// the drawable but keeps these sizes.
		placeholder = ImageManager.fetchDrawableResource(R.drawable.placeholder400x208); //We gaan ervan uit dat deze later nog wordt overgesteld!!!
		if (placeholder != null) {
			breedte = placeholder.getMinimumWidth();
			hoogte = placeholder.getMinimumHeight();
		}

		/* Kijk of de placeholder van de school mag worden overgesteld */
		setPlaceholder();
	}

	/*
	 * Registreer de download en laat de DownloadHandler het bestand downloaden.
	 */
	public void addDownload(Download download) {
		if (downloads != null) {
			if (download != null) {								
				// Downloads are keyed by identifier, so a second download with the same identifier
				// replaces the first entry in the map.
				downloads.put((String) download.getIdentifier(), download);

				DownloadHandler.downloadFile(download);					
			}
		}
	}

	protected void onFileRegisterdToBeDownloaded(Download download) {
		/* Mogelijkheid voor subklassen om dit te implementeren */
	}

	/* Voor commentaar methodekop, zie Download listener */
	protected boolean onFileDownloaded(Download download) {
		/* Verwerk een geslaagde download van deze adapter; geeft true terug indien de download hier is afgehandeld */
		if (downloads.containsValue(download)) {
			if (download.isGelukt()) {							
				// The school placeholder download has no BaseObject instance; it only rebuilds the
				// placeholder, now that the app image can be loaded.
				if (download.getIdentifier().equals(schoolPlaceholderDownloadIdentifier)) {
					setPlaceholder();
				}

				BaseObject object = (BaseObject) download.getInstance();
				if (object != null) {
					object.handleDownloadedFile(download);
					notifyDataSetChangedThreadSafe();
				}

				// A successful download counts as handled even when it has no object instance.
				return true;
			}
		}
	
		return false;
	}

	/* Voor commentaar methodekop, zie Download listener */
	protected void onFileDownloadedButAlreadyHandled(Download download) {
		if (downloads.containsValue(download)) {
			if (download.isGelukt()) {							
				if (download.getIdentifier().equals(schoolPlaceholderDownloadIdentifier)) {
					setPlaceholder();
				}	
				
				notifyDataSetChangedThreadSafe();
			}
		}
	}

	/* Voor commentaar methodekop, zie Base Object */
	public void viewHasBeenDestroyed() {
		// Listeners are removed before references are dropped so neither the handler nor the
		// DownloadHandler keeps calling into a destroyed adapter.
		if (handler != null) {
			handler.removeBaseHandlerDataChangedListener(baseHandlerDataChangedListener);
			handler = null;
		}

		if (downloadListener != null) {
			DownloadHandler.removeDownloadListener(downloadListener);
			downloadListener = null;
		}

		/* Leeg de lijst met objecten */
		if (objects != null) {
			objects.clear();
			objects = null;
		}

		if (downloads != null) {
			downloads.clear();
			downloads = null;
		}

		inflater = null;

		/* Subobjects */
		runnable = null;
		baseHandlerDataChangedListener = null;
		headerItem = null;
		meerLadenItem = null;
		meerLadenClickListener = null;

		placeholder = null;

		schoolPlaceholderDownloadIdentifier = null;
	}

	/*
	 * Methodes overgeerfd van BASEADAPTER:
	 */
	@Override
	public int getCount() {
		/* Het aantal objecten welke moeten weergegeven worden in de lijst */

		if (objects != null) {
			synchronized(syncObject) {
				// Reads share syncObject with setObjects so the size and the list instance match
				// while the list is being replaced.
				return objects.size();
			}
		} else {
			return 0;
		}
	}

	@Override
	public BaseObject getItem(int position) {
		/* Geef het object op de gevraagde positie terug; de positie wordt binnen de grenzen van de lijst gehouden */

		if (objects != null) {
			if (position < 0) {
				position = 0;
			} else if (position >= getCount()) {
				position = getCount() - 1;
			}

			synchronized(syncObject) {
				return objects.get(position);
			}
		}

		return null;
	}

	@Override
	public long getItemId(int position) {
		/* Geef de id van het object op de gevraagde positie terug */

		if (objects != null) {
			// Only negative positions are clamped here, unlike getItem; a position past the end
			// reaches objects.get and throws.
			if (position < 0) {
				position = 0;
			}	

			synchronized(syncObject) {
				return objects.get(position).getID();
			}
		}

		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {		
		/* Registreer de downloadListener eenmalig */
		if (!listenerSet) {
			listenerSet = true;

			DownloadHandler.addDownloadListener(downloadListener);
		}

		// Returns the recycled view unchanged; subclasses must build or fill the row, using the
		// header and load-more helpers below.
		return view;
	}

	public void notifyDataSetChangedThreadSafe() {
		/* 
		 * Voer notifyDataSetChanged uit op de UI-Thread
		 */
		if (BaseModel.getMainUIThread() != null && BaseModel.getMainUIThread() == Thread.currentThread()) {
			notifyDataSetChanged();
		} else {
			/* Roep ze op de MainUIThread op zodat de methode daar veilig wordt uitgevoerd */
			if (BaseModel.getActivity() != null) {
				BaseModel.getActivity().runOnUiThread(runnable);
			}
		}
	}

	/* 
	 * Zet de objecten die in de lijst view getoond moeten worden.
	 */							
	public BaseAdapterEigen setObjects(List<BaseObject> objectsToSet) {
		// Does nothing after viewHasBeenDestroyed, because objects is null then.
		if (objects != null) {
			synchronized(syncObject) {
				// The old list is cleared only when it is not the same object, so passing the
				// current list keeps its contents.
				if (objects != null && objects != objectsToSet) {
					objects.clear();
				}

				if (objectsToSet != null) {
					// The adapter stores the caller's list instead of a copy, so later changes to
					// that list show in the adapter; null becomes an empty list.
					objects = objectsToSet;
				} else {
					objects = new ArrayList<BaseObject>();
				}

				notifyDataSetChangedThreadSafe();
			}
		}

		return this;
	}

	public void setBaseHandlerDataChangedListener(BaseHandler handler) {
		this.handler = handler;

		if (handler != null) {
			handler.setBaseHandlerDataChangedListener(baseHandlerDataChangedListener);
		}
	}

	public void setHandler(BaseHandler handler) {
		this.handler = handler;
	}

	public BaseHandler getHandler() {
		return handler;
	}

	protected View getHeaderItemView(View view, ViewGroup parent) {
		View rowItem;

		HeaderItem.HeaderItemHolder holder;

		// Clearing the old tag keeps a recycled view from being taken for a holder, since a new
		// row is always inflated.
		if (view != null) {
			/* Leeg de hulp-tag */
			view.setTag(null);
		}

		/* Maak een nieuwe View object aan (maak een View op basis van een opgemaakte xml-layout) */
		rowItem = inflater.inflate(R.layout.listview_header_item, parent, false);			

		// headerItem must be set before use; the holder is an inner class of that instance.
		holder = headerItem.new HeaderItemHolder();

		/* Geef een referentie aan alle nodige view items die onmiddelijk moeten bereikbaar zijn */
		holder.headerTitle = (TextView) rowItem.findViewById(R.id.listviewHeaderItemText);

		BaseModel.setFontHeaderTitle(holder.headerTitle);

		/* We plaatsen de holder op de view */
		rowItem.setTag(holder);

		return rowItem;
	}

	protected View getMeerLadenItemView(View view, ViewGroup parent) {
		View rowItem;

		MeerLadenItem.MeerLadenItemHolder holder;

		if (view != null) {
			/* Leeg de hulp-tag */
			view.setTag(null);
		}

		/* Maak een nieuwe View object aan (maak een View op basis van een opgemaakte xml-layout) */
		rowItem = inflater.inflate(R.layout.listview_meer_laden_item, parent, false);			

		// meerLadenItem must be set before use; its data is copied onto the holder for
		// loadMoreData when the row is clicked.
		holder = meerLadenItem.new MeerLadenItemHolder();

		/* Geef een referentie aan alle nodige view items die onmiddelijk moeten bereikbaar zijn */
		holder.meerLadenTitel = (TextView) rowItem.findViewById(R.id.listviewMeerLadenItemText);
		holder.data = meerLadenItem.getData();

		rowItem.setOnClickListener(meerLadenClickListener);
		BaseModel.setFontMeerLadenTitle(holder.meerLadenTitel);

		/* We plaatsen de holder op de view */
		rowItem.setTag(holder);

		return rowItem;
	}

	protected void reloadData() {
		if (handler != null) {   

			// The handler's sorted clone is used, so the adapter never holds the handler's own
			// list.
			setObjects(handler.getAllObjectsSortedCloned());
		}
	}

	protected void setHeaderItemData(HeaderItem.HeaderItemHolder holder) {
		holder.headerTitle.setText(headerItem.getTitle());
	}

	protected void setMeerLadenItemData(MeerLadenItem.MeerLadenItemHolder holder, int meerLadenTitel) {
		setMeerLadenItemData(holder, BaseModel.getStringFromResources(meerLadenTitel));
	}

	protected void setMeerLadenItemData(MeerLadenItem.MeerLadenItemHolder holder, String meerLadenTitel) {
		holder.meerLadenTitel.setText(meerLadenTitel);
		holder.data = meerLadenItem.getData();
	}

	protected final Object syncObject = new Object();

	private void setPlaceholder() {
		School school = Factory.getSchoolHandlerInstance().getActieveSchool();

		if (school != null) {
			/* Stel de placeholder in */
			if(school.getPlaceholder_afbeelding() != null && !school.getPlaceholder_afbeelding().equals("")) {
				if(school.getPlaceholder_afbeeldingApp() != null && !school.getPlaceholder_afbeeldingApp().equals("")) {
					if (SchoolPraatModel.getActivity() != null) {
						placeholder = new BitmapDrawable(SchoolPraatModel.getActivity().getResources(), ImageManager.fetchBitmap(school.getPlaceholder_afbeeldingApp()));
					}
				} else {
					/* Registreer de downloadListener eenmalig */
					if (!listenerSet) {
						listenerSet = true;

						DownloadHandler.addDownloadListener(downloadListener);
					}

					// Remembers which identifier is the school placeholder so its completion can
					// be recognised among ordinary item downloads.
					schoolPlaceholderDownloadIdentifier = school.getPlaceholder_afbeelding();
					addDownload(school.getDownloadPlaceholderAfbeelding());
				}
			} else if(school.getPlaceholder_kleur() != null && !school.getPlaceholder_kleur().equals("")) {
				/* Indien er geen placeholder-afbeelding is, gebruik de kleur */
				placeholder = new ColorDrawable(SchoolPraatModel.getColorIntegerFromRGBString(school.getPlaceholder_kleur()));
			}
		}
	}
}
