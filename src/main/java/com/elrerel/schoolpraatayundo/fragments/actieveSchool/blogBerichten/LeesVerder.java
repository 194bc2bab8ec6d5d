/*
 * Shows one blog post of the active school: its main image, title, date, HTML description, a grid
 * of media items three to a row, and a list of attached files. onActivityCreated binds the views,
 * loads the post from the "blogberichtid" argument and starts fetching its media items and files,
 * with handlerListener reacting to each completed fetch. Rendering runs through
 * setBlogBerichtNeer, which is called once the view size is known and again whenever a fetch or a
 * download finishes. All handler callbacks are posted to the UI thread. onDestroyView unregisters
 * both listeners.
 */
package com.elrerel.schoolpraatayundo.fragments.actieveSchool.blogBerichten;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.download.Download;
import com.elrerel.download.DownloadHandler;
import com.elrerel.image.ImageManager;
import com.elrerel.listeners.DownloadListener;
import com.elrerel.listeners.HandlerListener;
import com.elrerel.schoolpraatayundo.ActieveSchoolMediaItemDetailsActivity;
import com.elrerel.schoolpraatayundo.R;
import com.elrerel.schoolpraatayundo.dataClasses.BlogBericht;
import com.elrerel.schoolpraatayundo.dataClasses.BlogBerichtBestandObject;
import com.elrerel.schoolpraatayundo.dataClasses.BlogBerichtMediaItem;
import com.elrerel.schoolpraatayundo.handlers.BlogBerichtBestandHandler;
import com.elrerel.schoolpraatayundo.handlers.BlogBerichtHandler;
import com.elrerel.schoolpraatayundo.handlers.BlogBerichtMediaItemHandler;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatFragment;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatModel;
import com.elrerel.schoolpraatayundo.viewClasses.ChatProgressBar;

public class LeesVerder extends SchoolPraatFragment {

	private ImageView visual;
	private TextView titel;
	private TextView datum;
	private BlogBericht blogBericht;

	private TextView aantalMediaItems;
	private LinearLayout blogBerichtMediaItemsContainer;
	private LinearLayout blogBerichtBestandenContainer;
	/**
	 * Side length in pixels of one media tile, one third of the media container width; it stays 0
	 * until viewWidthAndHeightAreNowAvailable has run.
	 */
	private int breedtePerMediaItem;

	/**
	 * Image shown in each media tile until its own bitmap loads; it remains null if the school has
	 * neither a usable placeholder image nor a colour.
	 */
	private Drawable placeholder;

	private WebView omschrijving;

	private BlogBerichtHandler blogBerichtHandler;
	private BlogBerichtMediaItemHandler blogBerichtMediaItemHandler;
	private BlogBerichtBestandHandler blogBerichtBestandHandler;

	public LeesVerder() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return createView(R.layout.fragment_actieveschool_blog_bericht_lees_verder,inflater,container);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// rootView can be null when createView produced no layout, in which case every view field
		// stays null and the render methods skip their null views.
		if (rootView != null) {
			visual = (ImageView) findViewById(R.id.Hoofdfoto);
			titel = (TextView) findViewById(R.id.TitelBlogBericht);
			datum  = (TextView) findViewById(R.id.DatumBlogBericht);
			omschrijving = (WebView) findViewById(R.id.OmschrijvingBlogBericht);
			aantalMediaItems = (TextView) findViewById(R.id.aantalMediaItems);
			blogBerichtMediaItemsContainer = (LinearLayout) findViewById(R.id.BlogMediaItemsContainer);
			blogBerichtBestandenContainer = (LinearLayout) findViewById(R.id.BlogDownloadItemsContainer);
		}

		setData();
		setListeners();
	}

	@Override
	public void onDestroyView() {
		// Listeners are removed before the handler fields are nulled, so no late callback reaches
		// this fragment after its views are cleared.
		if (downloadListener != null) {
			DownloadHandler.removeDownloadListener(downloadListener);
		}
		if (blogBerichtMediaItemHandler != null) {
			blogBerichtMediaItemHandler.removeHandlerListener(handlerListener);
			blogBerichtMediaItemHandler = null;
		}
		if (blogBerichtBestandHandler != null) {
			blogBerichtBestandHandler.removeHandlerListener(handlerListener);
			blogBerichtBestandHandler = null;
		}
		omschrijving = null;
		visual = null;
		titel = null;
		datum = null;
		blogBericht = null;
		blogBerichtHandler = null;
		aantalMediaItems = null;
		blogBerichtMediaItemsContainer = null;
		blogBerichtBestandenContainer = null;

		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void viewWidthAndHeightAreNowAvailable() {
		if (blogBerichtMediaItemsContainer != null) {
			// For example, a 900 px wide container gives 300 px tiles. This width must be known
			// before the grid is built, which is why rendering first runs here rather than in
			// onActivityCreated.
			breedtePerMediaItem = blogBerichtMediaItemsContainer.getWidth()/3; // Drie media-items per rij
		}
		setBlogBerichtNeer();

		super.viewWidthAndHeightAreNowAvailable();
	}

	@Override
	protected void setActivtyDataGoed() {
		// Both navigation actions are turned off, and the share data comes from the post when it
		// was found, otherwise from the defaults.
		setNormaleNavigatieActie(false);			// Knopje terug
		setNormaleOptieActie(false); 				// Knopje school
		if (blogBericht != null) {
			setSocialMediaData(blogBericht.getTitel(),blogBericht.getOmschrijving(),blogBericht.getHoofdafbeeldingApp());
		}
		else {
			setSocialMediaData();
		}
	}

	private void openBestand(BlogBerichtBestandObject bestand) {
		// A file that still has a download pending is not opened; the click listener downloads it
		// first and the download listener opens it afterwards.
		if (bestand != null && !bestand.hasDownload()) {
			SchoolPraatModel.openBestandBuitenApp(bestand.getBestand_naam(),bestand.getBestandApp());
		}
	}

	private void setData() {
		Bundle args = getArguments();
		if (args != null && school != null) {
			blogBerichtHandler = Factory.getBlogBerichtHandler(school.getVeldid());
			// A missing argument falls back to id 0. When the handler returns null for the id, no
			// media or file handlers are created and nothing is rendered.
			blogBericht = (BlogBericht) blogBerichtHandler.getObjectByID(args.getInt("blogberichtid",0));

			if (blogBericht != null) {
				blogBerichtMediaItemHandler = Factory.getBlogBerichtMediaItemHandler(blogBericht.getID());
				// The listener is attached before the fetch starts, so a result that arrives right
				// away is still delivered.
				blogBerichtMediaItemHandler.setHandlerListener(handlerListener);
				blogBerichtMediaItemHandler.haalMediaItemOp();

				blogBerichtBestandHandler = Factory.getBlogBerichtBestandHandler(blogBericht.getID());
				blogBerichtBestandHandler.setHandlerListener(handlerListener);
				blogBerichtBestandHandler.haalBestandenOp();

			}
		}
		if (school != null) {
			// A configured placeholder image takes precedence over the colour. If that image has
			// no local app path yet, the colour is not used either and the placeholder stays null.
			if (school.getPlaceholder_afbeelding() != null && !school.getPlaceholder_afbeelding().equals("")) {
				if (school.getPlaceholder_afbeeldingApp() != null && !school.getPlaceholder_afbeeldingApp().equals("")) {
					placeholder =new BitmapDrawable(ImageManager.fetchBitmap(school.getPlaceholder_afbeeldingApp()));
				}
			}
			else if (school.getPlaceholder_kleur() != null && !school.getPlaceholder_kleur().equals("")) {
				placeholder = new ColorDrawable(SchoolPraatModel.getColorIntegerFromRGBString(school.getPlaceholder_kleur()));
			}
		}
	}

	private void setListeners() {
		DownloadHandler.addDownloadListener(downloadListener);
	}

	private DownloadListener downloadListener = new DownloadListener() {
		@Override
		public void downloadProgress(Download download, int onderdeel) {
		}

		@Override
		public void fileRegisterdToBeDownloaded(Download download) {
		}

		// A successful download whose payload is a file attachment opens that file. Any other
		// payload, such as a post or media image, triggers a full re-render so the newly stored
		// image is picked up.
		@Override
		public void fileDownloadedButAlreadyHandled(Download download) {
			if (download != null && download.isGelukt()) {
				if (!(download.getInstance() instanceof BlogBerichtBestandObject)) {
					runOnUiThread(() -> setBlogBerichtNeer());
				}
				else {
					BlogBerichtBestandObject bestand = (BlogBerichtBestandObject) download.getInstance();
					runOnUiThread(() -> openBestand(bestand));
				}
			}
		}

		@Override
		public boolean fileDownloaded(Download download) {
			if (download != null && download.isGelukt()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setBlogBerichtNeer();
                    }
                });
			}
			// Every successful download re-renders the post, and the method returns false in all
			// cases.
			return false;
		}
	};

	private HandlerListener handlerListener = new HandlerListener() {
		@Override
		public void onActionCompleted(String requestcode, String request, boolean success, Object data) {
			// Success on request code "32" redraws the whole post, while success on "33" rebuilds
			// only the file list. Failures and other codes are ignored.
			if (requestcode.equals("32")) {
				if (success) {
					runOnUiThread(() -> setBlogBerichtNeer());
				}
			}
			else if (requestcode.equals("33")) {
				if (success) {
					runOnUiThread(() -> setBlogBerichtMBestanden());
				}
			}
		}
		@Override
		public void noInternetConnection(String requestcode) {
		}
	};

	private void setBlogBerichtNeer() {
        if (blogBericht != null) {
            if (blogBericht.getHoofdafbeeldingApp() != null && !blogBericht.getHoofdafbeeldingApp().equals("")) {
                BitmapFactory.Options options = ImageManager.getBitmapImageOptions(blogBericht.getHoofdafbeeldingApp());
                if (options != null) {
                    // The height keeps the image's aspect ratio at full screen width. For example,
                    // an 800×600 image on a 1080 px screen gives 600 × 1080 / 800 = 810 px. The
                    // float cast keeps the division from truncating early.
                    int height = (int) ((float) options.outHeight * SchoolPraatModel.getWidthOfTheScreen() / options.outWidth);
                    ImageManager.fetchBitmapScaledThreaded(blogBericht.getHoofdafbeeldingApp(),SchoolPraatModel.getWidthOfTheScreen(),height,false,visual);
                }
            }
            else if (blogBericht.getHoofdafbeelding() != null && !blogBericht.getHoofdafbeelding().equals("")) {
                // Only the remote name is known here, so the image is downloaded first. The
                // resulting fileDownloaded callback re-renders this method.
                DownloadHandler.downloadFile(blogBericht.getDownloadHoofdafbeelding());
            }
            else {
                // When the post has no main image at all, the media count view is hidden.
                SchoolPraatModel.setViewInvisibleWithGone(aantalMediaItems);
            }

			if (titel != null) {
				titel.setText(blogBericht.getTitel());
				// An empty title or date collapses its view so it takes no space in the layout.
				if (titel.getText().equals("")) {SchoolPraatModel.setViewInvisibleWithGone(titel);}
			}
			if (datum != null) {
				datum.setText(SchoolPraatModel.getDagEnDatumVanDatumString(blogBericht.getDatum(),""));
				if (datum.getText().equals("")) {SchoolPraatModel.setViewInvisibleWithGone(datum);}
			}
			if (aantalMediaItems != null && blogBerichtMediaItemHandler != null) {
				aantalMediaItems.setText(String.valueOf(blogBerichtMediaItemHandler.getNumberOfObject()));
			}

            String template = blogBericht.getOmschrijving();
            // An empty description is replaced by a non-breaking space entity before it is
            // substituted for "#informatie#" in the raw HTML template.
            if ((template == null) || template.equals("")) {template = "&nbsp;";}

			SchoolPraatModel.setHTMLinHTMLView(R.raw.schooloverzicht,omschrijving,"#informatie#",template);

            // Both lists are rebuilt from scratch on every render, and each rebuild first removes
            // the container's existing children.
            setBlogBerichtMediaItems();
            setBlogBerichtMBestanden();
        }
	}

	private void setBlogBerichtMBestanden() {
		if (blogBerichtBestandenContainer != null && blogBerichtBestandHandler != null) {
			blogBerichtBestandenContainer.removeAllViews();

			View item;
			BlogBerichtBestandObject object;

			// Rows follow the handler's sorted order, one inflated row per file object.
			LayoutInflater inflater = getLayoutInflater();
			if (inflater != null) {
				for(BaseObject baseObject: blogBerichtBestandHandler.getAllObjectsSorted()) {
					object = (BlogBerichtBestandObject) baseObject;
					item = inflater.inflate(R.layout.linear_layout_blog_bestand_item,blogBerichtBestandenContainer,false);
					if (item == null) {
						continue;
					}

					TextView naam = item.findViewById(R.id.linearLayoutBlogBestandItemTextViewFileName);
					if (naam!= null) {
						// Every row inflates the same layout, so each child gets a freshly
						// generated id to avoid duplicate ids among sibling rows in the container.
						naam.setId(SchoolPraatModel.generateViewId());
						naam.setText(object.getBestand_naam());
					}

					TextView grootte = item.findViewById(R.id.linearLayoutBlogBestandItemTextViewFileSize);
					if (grootte != null) {
						grootte.setId(SchoolPraatModel.generateViewId());
						grootte.setText(SchoolPraatModel.getBestandGrooteTekstueel(object.getBestand_grootte()));
					}

					ImageView icon = item.findViewById(R.id.linearLayoutBlogBestandItemImageViewFileIcon);
					if (icon != null) {
						icon.setId(SchoolPraatModel.generateViewId());
						icon.setImageDrawable(ImageManager.fetchDrawableResource(object.getBestandIcoon()));
					}

					View itemContainer = item.findViewById(R.id.linearLayoutBlogBestandItemLinearLayoutInfoContainer);
					if (itemContainer != null) {
						itemContainer.setId(SchoolPraatModel.generateViewId());
						// The file object is stored as the tag because the download click listener
						// reads it back from the clicked view.
						itemContainer.setTag(object);
						setOnClickListener(itemContainer,blogBerichtDownloadItemClickListener);
					}

					ChatProgressBar progressBar = item.findViewById(R.id.linearLayoutBlogBestandItemProgressBar);
					if (progressBar != null) {
						progressBar.setId(SchoolPraatModel.generateViewId());
						TextView percentage = item.findViewById(R.id.linearLayoutBlogBestandItemTextViewProgress);
						if (percentage != null) {
							percentage.setId(SchoolPraatModel.generateViewId());
						}
						View progressContainer = item.findViewById(R.id.linearLayoutBlogBestandItemLinearLayoutProgressContainer);
						if (progressContainer != null) {
							progressContainer.setId(SchoolPraatModel.generateViewId());
						}

						// The progress bar is bound to the file's download identifier together
						// with its percentage text and container, either of which may be null.
						progressBar.setDownloadIdentifier(object.getBestand(),percentage,progressContainer);
					}

					blogBerichtBestandenContainer.addView(item);
				}
			}
		}
	}

	private void setBlogBerichtMediaItems() {
		if (blogBerichtMediaItemsContainer != null && blogBerichtMediaItemHandler != null) {
			blogBerichtMediaItemsContainer.removeAllViews();

			Context context = getContext();
			LinearLayout verticaleContainer = null;
			RelativeLayout mediaItem;
			BlogBerichtMediaItem object;
			LinearLayout.LayoutParams verticaleContainerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Every tile uses the same params: width 0 with weight 1, so three tiles share a row
			// equally, and height breedtePerMediaItem, so each tile is square.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0,breedtePerMediaItem,1);
			int marginSpacing = (int) SchoolPraatModel.getDimensionFromResource(R.dimen.half_padding);
			layoutParams.setMargins(marginSpacing,marginSpacing,marginSpacing,marginSpacing);
			for(BaseObject object1: blogBerichtMediaItemHandler.getAllObjectsSorted()) {
				object = (BlogBerichtMediaItem) object1;

				// Drie items per horizontale container
				if (verticaleContainer == null) {
					verticaleContainer = new LinearLayout(context);
					verticaleContainer.setLayoutParams(verticaleContainerParams);
					blogBerichtMediaItemsContainer.addView(verticaleContainer);
				}
				else if ((verticaleContainer.getChildCount() == 3)) {
					verticaleContainer = new LinearLayout(context);
					verticaleContainer.setLayoutParams(verticaleContainerParams);
					blogBerichtMediaItemsContainer.addView(verticaleContainer);
				}

				mediaItem = (RelativeLayout) inflater.inflate(R.layout.gridview_blog_bericht_media_item,verticaleContainer,false);
				if (mediaItem != null) {
					mediaItem.setOnClickListener(blogBerichtMediaItemClickListener);
					mediaItem.setLayoutParams(layoutParams);
					// The tag holds the item id rather than the object, and the click listener
					// looks the item up again by that id.
					mediaItem.setTag(object.getID());

					ImageView image = mediaItem.findViewById(R.id.blogBerichtMediaItemAfbeelding);
					if (image != null) {
						// The placeholder is set first so the tile is not blank while the scaled
						// bitmap loads on another thread or while the remote image downloads.
						image.setImageDrawable(placeholder);
						if (object.getAfbeeldingApp() != null && !object.getAfbeeldingApp().equals("")) {
							ImageManager.fetchBitmapScaledThreaded(object.getAfbeeldingApp(), breedtePerMediaItem, breedtePerMediaItem, false,image);
						}
						else if (object.getAfbeelding() != null && !object.getAfbeelding().equals("")) {
							DownloadHandler.downloadFile(object.getDownloadAfbeelding());
						}
					}

					// The video marker is hidden when the item has no video URL.
					if (object.getVideourl() == null || object.getVideourl().isEmpty()) {
						SchoolPraatModel.setViewInvisibleWithGone(mediaItem.findViewById(R.id.blogBerichtMediaItemVideo));
					}
				}

				verticaleContainer.addView(mediaItem);
				// The weight sum of 3 makes each weight-1 child exactly one third of the row,
				// whether the row holds 1, 2 or 3 tiles.
				verticaleContainer.setWeightSum(3);
			}

			// De laatste rij aanvullen met lege views tot drie items
			if (verticaleContainer != null) {
				// Padding the last row with empty views that use the same params keeps its tiles
				// at one third width. In the 7-item example, the last row gets 2 fillers.
				while(verticaleContainer.getChildCount() < 3) {
					View view = new View(context);
					view.setLayoutParams(layoutParams);
					verticaleContainer.addView(view);
				}
			}
		}
	}

	private View.OnClickListener blogBerichtMediaItemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (blogBerichtMediaItemHandler != null) {
				if (v != null && v.getTag() != null) {
					// The tag is cast back to the int id set when the tile was built.
					BlogBerichtMediaItem mediaItem = (BlogBerichtMediaItem) blogBerichtMediaItemHandler.getObjectByID((int)v.getTag());
					if (mediaItem != null) {
						Intent intent = new Intent(SchoolPraatModel.getContext(), ActieveSchoolMediaItemDetailsActivity.class);
						intent.putExtra("KEY_MEDIA_VIEWER_SOURCE","VALUE_MEDIA_VIEWER_SOURCE_BLOG_BERICHT_MEDIA_ITEMS");
						// The viewer receives the source type, the item's kind id and the selected
						// item id.
						intent.putExtra("KEY_MEDIA_VIEWER_SOURCE_ID",mediaItem.getKindid());
						intent.putExtra("KEY_MEDIA_VIEWER_SELECTED_ID",mediaItem.getID());
						if (activity != null) {
							// The host activity is flagged before the viewer starts, and no
							// activity is started when activity is null.
							activity.setStopTheFinishOfAnActiviy(true);
							startActivity(intent);
						}

					}
				}
			}
		}
	};

	private View.OnClickListener blogBerichtDownloadItemClickListener = view -> {
		if (view == null) {
			return;
		}

		Object object = view.getTag();
		// Only views tagged with a file object, meaning the row info containers, are handled; any
		// other click is ignored.
		if (!(object instanceof BlogBerichtBestandObject)) {
			return;
		}

		BlogBerichtBestandObject bestand = (BlogBerichtBestandObject) object;
		// A file with a pending download is downloaded first and opened later by
		// fileDownloadedButAlreadyHandled; otherwise it is opened outside the app right away.
		if (bestand.hasDownload()) {DownloadHandler.downloadFile(bestand.getDownloadBestand());}
		else {openBestand(bestand);}
	};
}
