/*
 * Shows one news item in full: title, date, HTML description, and a swipeable gallery of up to
 * three locally stored images with one dot per page. onActivityCreated looks up the views first.
 * Then setData resolves the item from the "nieuwsid" argument through a per-school NieuwsHandler,
 * setListeners registers the shared download listener and the page listener, and setNieuwsNeer
 * fills the views. When a download for this same item succeeds, setNieuwsNeer runs again on the UI
 * thread so newly arrived images appear. onDestroyView unregisters both listeners and drops the
 * view references.
 */
package com.elrerel.schoolpraatayundo.fragments.actieveSchool.nieuws;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.elrerel.defaultClasses.Factory;
import com.elrerel.download.Download;
import com.elrerel.download.DownloadHandler;
import com.elrerel.image.ImageManager;
import com.elrerel.listeners.DownloadListener;
import com.elrerel.schoolpraatayundo.R;
import com.elrerel.schoolpraatayundo.adapters.CollectionPagerNieuwsAfbeeldingenAdapter;
import com.elrerel.schoolpraatayundo.dataClasses.Nieuws;
import com.elrerel.schoolpraatayundo.handlers.NieuwsHandler;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatFragment;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatModel;

import java.util.ArrayList;

public class LeesVerder extends SchoolPraatFragment {
	
	private NieuwsHandler nieuwsHandler;
	private Nieuws nieuws;
	
	// Fragment
	private WebView omschrijving;
	private ImageView visual;
	private TextView titel; // Kopje
	private TextView datum;
	
	// Image gallery
	private ViewPager imageGallery;
	private LinearLayout imageGalleryPagingContainer;
	/**
	 * Created once and kept across reruns of setNieuwsNeer, which only hands it a new image list.
	 */
	private CollectionPagerNieuwsAfbeeldingenAdapter collectionPagerAdapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return createView(R.layout.fragment_actieveschool_nieuws_lees_verder, inflater, container);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if (rootView != null) {
			visual = (ImageView) findViewById(R.id.VisualNieuws);
			titel = (TextView) findViewById(R.id.TitelNieuws);
			datum = (TextView) findViewById(R.id.DatumNieuws);
			omschrijving = (WebView) findViewById(R.id.OmschrijvingNieuws);
			
			imageGallery = (ViewPager) findViewById(R.id.imageGallery);
			imageGalleryPagingContainer = (LinearLayout) findViewById(R.id.imageGalleryPagingContainer);
		}
		
		setData();
		setListeners();
		
		setNieuwsNeer();
	}
	
	@Override
	public void onDestroyView() {
		// Both listeners are unregistered here because DownloadHandler holds its listeners
		// statically, and the anonymous listener would otherwise keep this fragment referenced
		// after its view is gone.
		if (imageGallery != null) imageGallery.removeOnPageChangeListener(imageGalleryOnpageChangeListener);
		if (collectionPagerAdapter != null) {
			// The adapter is told the view is gone and then dropped, so a recreated view builds a
			// new one.
			collectionPagerAdapter.viewHasBeenDestroyed();
			collectionPagerAdapter = null;
		}
		
		if (downloadListener != null) {
			DownloadHandler.removeDownloadListener(downloadListener);
		}
		
		omschrijving = null;
		visual = null;
		titel = null;
		datum = null;
		nieuws = null;
		nieuwsHandler = null;
		
		imageGallery = null;
		imageGalleryPagingContainer = null;
		
		super.onDestroyView();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void updateFragmentData() {
		if (nieuwsHandler != null) nieuwsHandler.haalNieuwsOp();
		
		super.updateFragmentData();
	}
	
	@Override
	protected void setActivtyDataGoed() {
		// Turns off the normal navigation and option actions. It fills the share data from the
		// item's title, description and first image, or uses the defaults when no item was found.
		setNormaleNavigatieActie(false);
		setNormaleOptieActie(false);
		if (nieuws != null) {
			setSocialMediaData(nieuws.getTitel(), nieuws.getOmschrijving(), nieuws.getAfbeeldingApp());
		} else {
			setSocialMediaData();
		}
	}
	
	/**
	 * Builds one dot of navigationDotSize, so setData must have run first. Index 0 starts "on" to
	 * match the pager's initial page 0.
	 */
	private void addNavigationIndicator(int id) {
		if (activity != null) {
			View v = new View(activity);
			
			LinearLayout.LayoutParams lpi = new LinearLayout.LayoutParams(navigationDotSize, navigationDotSize);
			lpi.setMargins(navigationDotMargin, navigationDotMargin, navigationDotMargin, navigationDotMargin);
			v.setLayoutParams(lpi);
			if (id == 0) {
				v.setBackgroundResource(R.drawable.navigatie_dot_aan);
			} else {
				v.setBackgroundResource(R.drawable.navigatie_dot_uit);
			}
			
			if (imageGalleryPagingContainer != null) {
				imageGalleryPagingContainer.addView(v);
			}
		}
	}
	
	private void setData() {
		Bundle args = getArguments();
		if (args != null) {
			if (school != null) {
				nieuwsHandler = Factory.getNieuwsHandlerInstance(school.getVeldid());
				
				// A missing "nieuwsid" looks up id 0. If the lookup returns null, setNieuwsNeer
				// does nothing.
				nieuws = (Nieuws) nieuwsHandler.getObjectByID(args.getInt("nieuwsid", 0));
			}
		}
		// Read even without arguments or a school, because addNavigationIndicator always needs
		// them.
		navigationDotSize = (int) SchoolPraatModel.getDimensionFromResource(R.dimen.navigatie_dot);
		navigationDotMargin = (int) SchoolPraatModel.getDimensionFromResource(R.dimen.defaultPadding5dp);
	}
	
	private void setListeners() {
		DownloadHandler.addDownloadListener(downloadListener);
		if (imageGallery != null) {
			imageGallery.addOnPageChangeListener(imageGalleryOnpageChangeListener);
		}
	}
	
	int navigationDotSize;
	int navigationDotMargin;
	private ViewPager.OnPageChangeListener imageGalleryOnpageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			if (imageGalleryPagingContainer != null) {
				int count = imageGalleryPagingContainer.getChildCount();
				View v;
				for (int i = 0; i < count; i++) {
					v = imageGalleryPagingContainer.getChildAt(i);
					if (v != null) {
						if (i == position) {
							v.setBackgroundResource(R.drawable.navigatie_dot_aan);
						} else {
							v.setBackgroundResource(R.drawable.navigatie_dot_uit);
						}
					}
				}
			}
		}
		
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}
		
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	};
	
	/**
	 * Can run several times, once at start and again after each matching download, so it unbinds
	 * the old drawables and rebuilds the dots each time.
	 */
	private void setNieuwsNeer() {
		if (nieuws != null) {
			SchoolPraatModel.unbindDrawables(visual);
			// Images not on the device yet are fetched here too (an item opened from a push was never
			// a row of the list); the download listener runs this method again when one arrives.
			DownloadHandler.downloadFile(nieuws.getDownloadAfbeelding());
			DownloadHandler.downloadFile(nieuws.getDownloadAfbeelding2());
			DownloadHandler.downloadFile(nieuws.getDownloadAfbeelding3());
			
			// Collects the local paths of images 1, 2 and 3 in that order and skips empty ones, so
			// the count always equals the list size.
			int afbeeldingenAantal = 0;
			ArrayList<String> afbeeldingen = new ArrayList<String>(3);
			if (!nieuws.getAfbeeldingApp().equals("")) {
				afbeeldingenAantal++;
				afbeeldingen.add(nieuws.getAfbeeldingApp());
			}
			if (!nieuws.getAfbeelding2App().equals("")) {
				afbeeldingenAantal++;
				afbeeldingen.add(nieuws.getAfbeelding2App());
			}
			if (!nieuws.getAfbeelding3App().equals("")) {
				afbeeldingenAantal++;
				afbeeldingen.add(nieuws.getAfbeelding3App());
			}
			
			// The gallery is configured only when at least one image is already on the device.
			if (afbeeldingenAantal > 0 && imageGallery != null) {
				if (collectionPagerAdapter == null) {
					collectionPagerAdapter = new CollectionPagerNieuwsAfbeeldingenAdapter(getChildFragmentManager());
				}
				
				collectionPagerAdapter.setAfbeeldingen(afbeeldingen);
				collectionPagerAdapter.setNieuws(nieuws);
				imageGallery.setAdapter(collectionPagerAdapter);
				
				int newHeigh = 0;
				BitmapFactory.Options opts = ImageManager.getBitmapImageOptions(afbeeldingen.get(0));
				if (opts != null) {
					newHeigh = (int) ((float) opts.outHeight * SchoolPraatModel.getWidthOfTheScreen() / opts.outWidth);
				}
				
				if (imageGalleryPagingContainer != null) {
					if (afbeeldingen.size() > 1) {
						imageGalleryPagingContainer.removeAllViews();
						int alternativeHeight = newHeigh;
						// Neemt de kleinste hoogte van alle afbeeldingen
						for (int i = 0; i < afbeeldingen.size(); i++) {
							addNavigationIndicator(i);
							
							//Bereken de hoogte
							opts = ImageManager.getBitmapImageOptions(afbeeldingen.get(i));
							if (opts != null) {
								int tempHeigh = (int) ((float) opts.outHeight * SchoolPraatModel.getWidthOfTheScreen() / opts.outWidth);
								// A height of 0 means the first image's size was unreadable, so
								// the first readable height replaces it. For example, heights 810,
								// 600 and 720 end at 600.
								if (tempHeigh < alternativeHeight || alternativeHeight == 0) {
									alternativeHeight = tempHeigh;
								}
							}
						}
						newHeigh = alternativeHeight;
					}
				}
				
				// The cast assumes the gallery sits in a RelativeLayout. The height stays 0 when
				// no image dimensions could be read.
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageGallery.getLayoutParams();
				if (params != null) {
					params.height = newHeigh;
					imageGallery.setLayoutParams(params);
				}
			}
			
			if (titel != null) {
				titel.setText(nieuws.getTitel());
				if (titel.getText().equals("")) {
					SchoolPraatModel.setViewInvisibleWithGone(titel);
				}
			}
			if (datum != null) {
				String dag = SchoolPraatModel.getDagEnDatumVanDatumString(nieuws.getDatum(), "");
				datum.setText(dag);
				if (datum.getText().equals("")) {
					SchoolPraatModel.setViewInvisibleWithGone(datum);
				}
			}
			String nieuwsText = nieuws.getOmschrijving();
			// A null or empty description is replaced by "&nbsp;" so the template call always
			// receives non-empty HTML.
			if (nieuwsText == null || nieuwsText.equals("")) nieuwsText = "&nbsp;";
			SchoolPraatModel.setHTMLinHTMLView(R.raw.schooloverzicht, omschrijving, "#informatie#", nieuwsText);
		}
	}
	
	/**
	 * Reacts only to successful downloads whose instance is this exact Nieuws object (reference
	 * comparison). The refresh is posted to the UI thread because it touches views.
	 */
	private DownloadListener downloadListener = new DownloadListener() {
		@Override
		public boolean fileDownloaded(Download download) {
			if (download != null) {
				if (download.isGelukt() && download.getInstance() == nieuws) { 
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setNieuwsNeer();
						}
					});
				}
			}
			return false;
		}
		
		@Override
		public void downloadProgress(Download download, int procentClaimed) {
		}

		@Override
		public void fileRegisterdToBeDownloaded(Download download) {
		}

		// Applies the same identity check and UI-thread refresh as fileDownloaded.
		@Override
		public void fileDownloadedButAlreadyHandled(Download download) {
			if (download != null) {
				if (download.isGelukt() && download.getInstance() == nieuws) { 
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setNieuwsNeer();
						}
					});
				}
			}
		}
	};
}
