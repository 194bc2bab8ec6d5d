/*
 * Shows one news image scaled to the screen width and opens the media viewer for its news item
 * when tapped. The image path ("afbeelding") and news id ("id") come from the fragment arguments.
 * They are read in onActivityCreated and kept in fields so the click listener can use them later.
 */
package com.elrerel.schoolpraatayundo.fragments.actieveSchool.nieuws;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elrerel.defaultClasses.BaseFragment;
import com.elrerel.image.ImageManager;
import com.elrerel.schoolpraatayundo.ActieveSchoolMediaItemDetailsActivity;
import com.elrerel.schoolpraatayundo.R;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatModel;

public class Afbeelding extends BaseFragment {
	
	private String afbeelding;
	/**
	 * Stays 0 when the "id" argument is missing, and a tap is then ignored.
	 */
	private int nieuwsId = 0;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if (rootView != null) {
			ImageView fotoItem = (ImageView) findViewById(R.id.nieuwsAfbeelding);
			if (fotoItem != null) {
				Bundle args = getArguments();
				if (args != null && args.containsKey("afbeelding")) {
					afbeelding = args.getString("afbeelding");
					nieuwsId = args.getInt("id", 0);
					
					// Scaling and loading happen only when the image's dimensions could be read.
					// Otherwise the view stays empty.
					BitmapFactory.Options opts = ImageManager.getBitmapImageOptions(afbeelding);
					if (opts != null) {
						int width = (int) SchoolPraatModel.getWidthOfTheScreen();
						// Keeps the aspect ratio. For example, an 800x600 image on a
						// 1080-pixel-wide screen gives 600 * 1080 / 800 = 810, truncated by the
						// int cast.
						int heigh = (int) ((float) opts.outHeight * width / opts.outWidth);
						ImageManager.fetchBitmapScaledThreaded(afbeelding, width, heigh, false, fotoItem);
					}
				}
			}
			fotoItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (nieuwsId > 0) {
						// The viewer receives the source type, this news id, and the tapped image
						// path as the selected item.
						Intent mediaViewer = new Intent(SchoolPraatModel.getContext(), ActieveSchoolMediaItemDetailsActivity.class);
						mediaViewer.putExtra("KEY_MEDIA_VIEWER_SOURCE", "VALUE_MEDIA_VIEWER_SOURCE_NIEUWS");
						mediaViewer.putExtra("KEY_MEDIA_VIEWER_SOURCE_ID", nieuwsId);
						mediaViewer.putExtra("KEY_MEDIA_VIEWER_SELECTED_ID", afbeelding);
						
						if (activity != null) {
							activity.setStopTheFinishOfAnActiviy(true);
							startActivity(mediaViewer);
						}
					}
				}
			});
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.createView(R.layout.fragment_actieveschool_nieuws_afbeelding, inflater, container);
	}
}
