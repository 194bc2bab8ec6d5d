/*
 * Detail screen for one information chapter, showing its image, title and introduction as HTML.
 * onActivityCreated finds the views and then calls setData, which uses the fragment arguments to
 * resolve the chapter through the school's InformatieHSHandler and registers downloadListener. It
 * then calls setInformatieHSNeer, which fills the views. When the chapter's online image finishes
 * downloading, the listener runs setInformatieHSNeer again on the UI thread. onDestroyView removes
 * the listener and clears the views and data.
 */
package com.elrerel.schoolpraatayundo.fragments.actieveSchool.informatie;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrerel.defaultClasses.Factory;
import com.elrerel.download.Download;
import com.elrerel.download.DownloadHandler;
import com.elrerel.image.ImageManager;
import com.elrerel.listeners.DownloadListener;
import com.elrerel.schoolpraatayundo.R;
import com.elrerel.schoolpraatayundo.dataClasses.InformatieHS;
import com.elrerel.schoolpraatayundo.handlers.InformatieHSHandler;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatFragment;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatModel;

public class LeesVerder extends SchoolPraatFragment {

	private ImageView visual;
	private TextView titel;
	private WebView omschrijving;

	private InformatieHS informatieHS;
	private InformatieHSHandler informatieHSHandler;
	/**
	 * Read from the "directnaarmenusoort" argument, with false as the default, and passed on to
	 * setNormaleNavigatieActie.
	 */
	private boolean isDirectNaarMenu;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = createView(R.layout.fragment_actieveschool_informtie_lees_verder, inflater, container);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (rootView != null) {
			visual = (ImageView) findViewById(R.id.VisualInformatie);
			titel = (TextView) findViewById(R.id.TitelInformatie);
			omschrijving = (WebView) findViewById(R.id.OmschrijvingInformatie);
		}

		setData();
		
		setInformatieHSNeer();
	}

	@Override
	public void onDestroyView() {
		// setData registers the listener whether or not arguments exist, so it is normally present
		// here to remove.
		if(downloadListener != null){
			DownloadHandler.removeDownloadListener(downloadListener);
			downloadListener = null;
		}
		omschrijving = null;
		visual = null;
		titel = null;
		informatieHS = null;
		informatieHSHandler = null;
		
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void updateFragmentData() {
		if (informatieHSHandler != null) {
			// Asks the handler to fetch the chapters again. This fragment does not listen to the
			// handler, so it only redraws through download callbacks.
			informatieHSHandler.haalInformatieHSOp();
		}

		super.updateFragmentData();
	}

	@Override
	protected void setActivtyDataGoed() {
		setNormaleNavigatieActie(isDirectNaarMenu);
		setNormaleOptieActie(false);
		
		if(informatieHS != null){
			// Sharing uses the chapter's title, introduction and app image. Without a chapter, the
			// no-argument variant is used.
			setSocialMediaData(informatieHS.getTitel(), informatieHS.getInleiding(), informatieHS.getAfbeeldingApp());
		}else{
			setSocialMediaData();
		}
	}

	private void setData() {
		Bundle extra = getArguments();
		if (extra != null && school != null) {
			informatieHSHandler = Factory.getInformatieHSHandlerInstance(school.getVeldid());
			
			// A missing id gives 0. getObjectByID may then return null, and setInformatieHSNeer
			// checks for that.
			int informatieHSID = extra.getInt("informatiehsid", 0);
			
			informatieHS = (InformatieHS) informatieHSHandler.getObjectByID(informatieHSID);
			
			isDirectNaarMenu = extra.getBoolean("directnaarmenusoort", false);
		}
		DownloadHandler.addDownloadListener(downloadListener);
	}

	private void setInformatieHSNeer() {
		if (informatieHS != null) {
			// The old drawable is unbound first, because this method also runs again after a
			// download finishes.
			SchoolPraatModel.unbindDrawables(visual);
			
			if (!informatieHS.getAfbeeldingApp().equals("")) {
				BitmapFactory.Options bitmapOptions = ImageManager.getBitmapImageOptions(informatieHS.getAfbeeldingApp());
				if(bitmapOptions != null){
					int width = SchoolPraatModel.getWidthOfTheScreen();
					// The height keeps the aspect ratio at full screen width. For an 800x600 image
					// on a 1080-wide screen, 600*1080/800 = 810. The float math truncates to an
					// int.
					int height = (int) ((float) bitmapOptions.outHeight * width / bitmapOptions.outWidth);

					ImageManager.fetchBitmapScaledThreaded(informatieHS.getAfbeeldingApp(),
							width, height, false, visual);

				}
			} else if (informatieHS.getAfbeeldingOnline() != null && !informatieHS.getAfbeeldingOnline().equals("")) {
				// Only the download is started here. downloadListener calls this method again when
				// the matching file arrives.
				DownloadHandler.downloadFile(informatieHS.getDownloadAfbeelding());
			}

			if (titel != null) {
				titel.setText(informatieHS.getTitel());

				// The title view is hidden with GONE when the chapter has no title text.
				if (titel.getText().equals("")){
					SchoolPraatModel.setViewInvisibleWithGone(titel);
				}
			}

			String inleiding = informatieHS.getInleiding();
			if (inleiding == null || inleiding.equals("")) {
				// A non-breaking space entity is used so the template still gets content when the
				// introduction is null or empty.
				inleiding = "&nbsp;";
			}

			// Fills the raw schooloverzicht HTML template into the WebView, passing the
			// introduction for the "#informatie#" marker.
			SchoolPraatModel.setHTMLinHTMLView(R.raw.schooloverzicht, omschrijving, "#informatie#", inleiding);
		}
	}

	private DownloadListener downloadListener = new DownloadListener() {

		@Override
		public boolean fileDownloaded(Download downloadedFile) {
			if (informatieHS != null && downloadedFile != null && downloadedFile.isGelukt()) {
				// Only a download whose identifier equals this chapter's online image value
				// triggers a redraw, so other downloads are ignored.
				if (downloadedFile.getIdentifier().equals(informatieHS.getAfbeeldingOnline())) {
					// The redraw is posted with runOnUiThread, so the view updates in
					// setInformatieHSNeer run on the UI thread.
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							setInformatieHSNeer();
						}
					});
				}
			}

			return false;
		}

		@Override
		public void downloadProgress(Download download, int procent) {

		}

		@Override
		public void fileRegisterdToBeDownloaded(Download download) {

		}

		@Override
		public void fileDownloadedButAlreadyHandled(Download downloadedFile) {
			// The same check and redraw as in fileDownloaded, for a download reported through the
			// already-handled callback.
			if (informatieHS != null && downloadedFile != null && downloadedFile.isGelukt()) {
				if (downloadedFile.getIdentifier().equals(informatieHS.getAfbeeldingOnline())) {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							setInformatieHSNeer();
						}
					});
				}
			}
		}

	};

}
