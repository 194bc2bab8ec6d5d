/*
 * Shows one media item as a pager page, either as an image in a zoomable view or as an embedded
 * YouTube player in a WebView. The owning pager hands over the item through setObject, which can
 * happen before this fragment has a view. onActivityCreated then starts loading the image from the
 * item's file location. Both paths schedule setVisibilitysGoed after 500 ms to choose between the
 * image layout and the player. resetZoom is called when the page becomes current, and
 * onDestroyView drops the item and the image view reference.
 */
package com.elrerel.schoolpraatayundo.fragments.actieveSchool.mediaViewer;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.elrerel.image.ImageManager;
import com.elrerel.schoolpraatayundo.R;
import com.elrerel.schoolpraatayundo.dataClasses.MediaViewerObject;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatFragment;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatModel;
import com.elrerel.schoolpraatayundo.viewClasses.ScaleImageView;

public class EenFotoTegelijk extends SchoolPraatFragment {
	private MediaViewerObject object;
	private ScaleImageView imageView;

	@Override
	public View onCreateView( android.view.LayoutInflater inflater, android.view.ViewGroup container, Bundle savedInstanceState ) {
		// The inflating is left to the shared base helper; this fragment only supplies its layout.
		return super.createView(R.layout.fragment_media_viewer_een_foto_tegelijk,inflater,container);
	}

	@Override
	public void onActivityCreated( Bundle savedInstanceState ) {
		super.onActivityCreated( savedInstanceState );
		if ( rootView != null ) {
			final LinearLayout mainLayout = (LinearLayout)rootView.findViewById( R.id.FragmentMediaViewerEenFotoTegelijk );
			// In the pager flow the item is normally assigned by getItem before this runs; without
			// one, no image is requested.
			if ( object != null ) {
				imageView = (ScaleImageView) rootView.findViewById( R.id.FragmentMediaViewerEenFotoTegelijkAfbeelding );
				imageView.setLayout( mainLayout );

				// A null or empty file location skips loading, so the image view stays blank.
				if ( imageView != null && object.getFileLocation() != null && !object.getFileLocation().equals( "" ) ) {
					// The view itself is passed so the loader can put the bitmap into it when the
					// fetch finishes.
					ImageManager.fetchBitmapUncachedThreaded( object.getFileLocation(), imageView );
				}
			}
		}

		//Apply the visibility of photo and video views after a short delay
		SchoolPraatModel.postDelayed( new Runnable() {
			@Override
			public void run() {
				// Reads whatever item is present when the delay expires, so a later setObject or
				// onDestroyView decides which view is shown.
				setVisibilitysGoed();
			}
		}, 500 );
	}

	@Override
	public void onDestroyView() {
		// Clearing the item means a delayed visibility pass that is still pending takes the image
		// branch.
		object = null;
		imageView = null;
		super.onDestroyView();
	}

	public void resetZoom() {
		if ( object != null ) {
			// Runs when this page becomes current, so the stored save location follows the item on
			// screen.
			setFileLocationToSave( object.getFileLocation() );
		}
		if ( imageView != null ) {
			imageView.resetZoom();
		}
	}

	/**
	 * getItem may call this several times for the same page, and each call schedules another
	 * delayed visibility pass.
	 */
	public void setObject( MediaViewerObject object ) {
		this.object = object;
		//Apply the visibility of photo and video views after a short delay
		SchoolPraatModel.postDelayed( new Runnable() {
			@Override
			public void run() {
				setVisibilitysGoed();
			}
		}, 500 );
	}

	public MediaViewerObject getMediaViewerObject() {
		return object;
	}

	private View.OnClickListener youtubeOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick( View v ) {
			// Opens the link only while both an item and a hosting activity are present.
			if ( object != null && activity != null ) {
				openBrowserForUrl( object.getYoutubeLink() );
			}
		}
	};

	@Override
	public Animation onCreateAnimation( int transit, boolean enter, int nextAnim ) {
		// Returning null creates no custom animation for fragment transitions.
		return null;
	}

	private void setVisibilitysGoed() {
		// A non-empty YouTube link selects the player; otherwise the image layout is shown.
		if ( object != null && object.getYoutubeLink() != null && !object.getYoutubeLink().equals( "" ) ) {
			final WebView youTubePlayer = (WebView)findViewById( R.id.FragmentMediaViewerEenFotoTegelijkYoutube );

			if ( youTubePlayer != null ) {
				// Any earlier page content is cleared before the new player is loaded.
				youTubePlayer.loadUrl( "about:blank" );
				// Script is switched on before loading, because the embedded iframe player runs on
				// it.
				youTubePlayer.getSettings().setJavaScriptEnabled( true );

				// The link is HTML-escaped so that a quote in it, turned into &quot;, cannot end
				// the src attribute early.
				final String content = "<html>" +
						"<body style=\"margin:0;padding:0\" style=\"background-color:transparent\">" +
						"<iframe class=\"youtube-player\" type=\"text/html\" width=\"100%\" height=\"100%\" src=\"" + TextUtils.htmlEncode( object.getYoutubeLink() ) + "\" frameborder=\"0\">" +
						"</iframe>" +
						"</body>" +
						"</html>";

				youTubePlayer.loadData( content, "text/html", null );
				youTubePlayer.loadDataWithBaseURL( "about:blank", content, "text/html", null, null );
			}

			// GONE rather than invisible, so the hidden image layout takes no space next to the
			// player.
			SchoolPraatModel.setViewInvisibleWithGone( findViewById( R.id.FragmentMediaViewerEenFotoTegelijk ) );
			SchoolPraatModel.setViewVisible( findViewById( R.id.FragmentMediaViewerEenFotoTegelijkYoutube ) );
		}
		else {
			SchoolPraatModel.setViewVisible( findViewById( R.id.FragmentMediaViewerEenFotoTegelijk ) );
			SchoolPraatModel.setViewInvisibleWithGone( findViewById( R.id.FragmentMediaViewerEenFotoTegelijkYoutube ) );
		}
	}
}
