/*
 * Shows a school's media items in a full-screen viewer and lets the user save the current image or
 * share it by email or Twitter. onCreate reads a source type, a source id and a selected item id
 * from the launching intent, fills mediaViewerObjects from the matching handler, then loads
 * EenFotoTegelijkViewPagerFragment; the list and selected id are exposed through public getters.
 * The setters record the file to save and the sharing data, and the options menu and permission
 * result act on those fields later. Twitter sharing either opens an OAuth login in the browser or,
 * when a stored login flag is set, posts from a dialog on a background thread.
 */
package com.elrerel.schoolpraatayundo;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.download.Download;
import com.elrerel.download.DownloadHandler;
import com.elrerel.image.ImageManager;
import com.elrerel.schoolpraatayundo.dataClasses.School;
import com.elrerel.schoolpraatayundo.fragments.actieveSchool.mediaViewer.EenFotoTegelijkViewPagerFragment;
import com.elrerel.schoolpraatayundo.handlers.BlogBerichtMediaItemHandler;
import com.elrerel.schoolpraatayundo.handlers.MediaItemHandler;
import com.elrerel.schoolpraatayundo.handlers.NieuwsHandler;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatActivity;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatModel;

import java.io.File;
import java.util.ArrayList;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

public class ActieveSchoolMediaItemDetailsActivity extends SchoolPraatActivity
{
	//variabelen
	private Object sourceID, selectedID;
	/**
	 * sourceID and selectedID may hold an Integer, Long or String as returned by
	 * getValueFromIntent; the deel fields hold the share title, an HTML description and a local
	 * file path.
	 */
	private String source, deelTitel, deelDescription, deelBestand, fileLocationToSave;

	private ArrayList<BaseObject> mediaViewerObjects;
	private SharedPreferences sharedPreferences;
	private School school;
	private ImageView logo;
	//twitter vars
	private Twitter twitter;
	/**
	 * Set on the login thread and read by the UI-thread runnable that builds the authentication
	 * URL.
	 */
	private RequestToken requestToken;
	//listeners
	private View.OnClickListener terugKnopClickListener = new View.OnClickListener()
	{
		@Override public void onClick(View v)
		{
			backAction();
		}
	};
	private View.OnClickListener optiesKnopClickListener = new View.OnClickListener()
	{
		@Override public void onClick(View v)
		{
			openOptionsMenu();
		}
	};

	public ArrayList<BaseObject> getMediaViewerObjects() { return mediaViewerObjects; }

	public Object getSelectedID() { return selectedID; }

	/**
	 * Both the download menu item and the storage permission result save whatever path was set
	 * here last.
	 */
	public void setFileLocationToSave(String fileLocationToSave) { this.fileLocationToSave = fileLocationToSave; }

	/**
	 * deelTitel also acts as the switch for sharing: deelEmail and deelTwitter do nothing while it
	 * is null.
	 */
	public void setSocialMediaData(String deelTitel, String deelDescription, String deelBestand)
	{
		this.deelTitel = deelTitel;
		this.deelDescription = deelDescription;
		this.deelBestand = deelBestand;
	}

	/**
	 * Finishes just this activity and also empties ImageManager's in-memory cache.
	 */
	@Override
	protected void backActionWantsToCloseTheApp()
	{
		finish();
		ImageManager.clearMemoryCache();
	}

	//opties menu
	//----------------------------------------------------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add("Afbeelding downloaden"); //dit is altijd beschikbaar
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		// Matching is by title text, so this string must stay identical to the one added in
		// onCreateOptionsMenu.
		if (item.getTitle().equals("Afbeelding downloaden"))
			SchoolPraatModel.saveFileToDeviceGallery(fileLocationToSave);

		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu)
	{
		MenuItem itemOption;
		// A null menu gives size zero, so the loop is skipped and only the superclass call runs.
		int size = 0;
		if (menu != null)
			size = menu.size();

		for (int i = 0; i < size; i++)
		{
			itemOption = null;

			// Items titled Facebook, Twitter or E-mail are made visible each time the menu opens;
			// every other item keeps its current visibility.
			if (menu.getItem(i).getTitle().equals("Facebook"))
				itemOption = menu.getItem(i);
			else if (menu.getItem(i).getTitle().equals("Twitter"))
				itemOption = menu.getItem(i);
			else if (menu.getItem(i).getTitle().equals("E-mail"))
				itemOption = menu.getItem(i);

			if (itemOption != null)
				itemOption.setVisible(true);
		}
		return super.onMenuOpened(featureId, menu);
	}

	//permissions
	//----------------------------------------------------------------------------------------------
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			// Only the result for request code 13698 retries the gallery save with the remembered
			// path; other codes go to the superclass.
			case 13698:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					SchoolPraatModel.saveFileToDeviceGallery(fileLocationToSave);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	//fragment stuff
	//----------------------------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_actieve_school_media_item_details);
		setContentFrameID(R.id.actieveSchoolMediaItemDetailsActivityContentFrame);

		//lijst met mediaviewer objecten
		mediaViewerObjects = new ArrayList<>();

		setOnClickListener(R.id.actieveSchoolMediaItemDetailsActivityNavigatie, terugKnopClickListener);
		setOnClickListener(R.id.actieveSchoolMediaItemDetailsActivitySettings, optiesKnopClickListener);

		//eventueel meegegeven data uit de intent halen
		Intent intent = getIntent();

		if (intent != null)
		{
			// Without an intent or its extras, source and both ids stay null and
			// loadDataFromSource adds nothing.
			source = intent.getStringExtra("KEY_MEDIA_VIEWER_SOURCE");
			sourceID = getValueFromIntent(intent, "KEY_MEDIA_VIEWER_SOURCE_ID"); //pakt het id van de bron
			selectedID = getValueFromIntent(intent, "KEY_MEDIA_VIEWER_SELECTED_ID"); //pakt het id van een mediaitem
		}

		//de actieve school
		school = Factory.getSchoolHandlerInstance().getActieveSchool();
		sharedPreferences = SchoolPraatModel.getSharedPreferences();

		logo = findViewById(R.id.actieveSchoolMediaItemDetailsActivitySchoolLogo);

		// The list is filled before loadFragment runs, so it is already populated when the viewer
		// fragment is created.
		loadDataFromSource();

		loadFragment(EenFotoTegelijkViewPagerFragment.class);

		setSchoolLogo();
	}

	@Override
	protected void onDestroy()
	{
		// Clears the list and drops references, including the anonymous listeners that hold a
		// reference to this activity.
		if (mediaViewerObjects != null)
		{
			mediaViewerObjects.clear();
			mediaViewerObjects = null;
		}

		deelBestand = source = null;
		sourceID = selectedID = deelTitel = deelDescription = null;
		sharedPreferences = null;
		school = null;
		logo = null;
		//twitter
		twitter = null;
		requestToken = null;

		//listeners
		terugKnopClickListener = null;
		optiesKnopClickListener = null;

		super.onDestroy();
	}

	//social media
	//----------------------------------------------------------------------------------------------
	private void deelEmail()
	{
		if (deelTitel != null)
		{
			Intent share = new Intent(Intent.ACTION_SEND);
			share.putExtra(Intent.EXTRA_SUBJECT, deelTitel);
			// Html.fromHtml turns the HTML description into plain text for the mail body.
			share.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(deelDescription).toString());

			//controleren of het bestand bestaat
			if (new File(deelBestand).isFile())
			{
				Uri bmpUri = Uri.parse("content://" + getApplicationContext().getPackageName() + "/" + deelBestand + ".jpg" );
				share.putExtra(Intent.EXTRA_STREAM, bmpUri);
			}

			// The message/rfc822 type asks the chooser for apps that handle email messages.
			share.setType("message/rfc822");

			setStopTheFinishOfAnActiviy(true);
			startActivity(Intent.createChooser(share, "Verstuur email"));
		}
	}
	//twitter
	private void deelTwitter()
	{
		if (deelTitel != null)
		{
			// The login flag comes from shared preferences; without it the browser login starts
			// instead of the tweet dialog.
			if (isTwitterLoggedInAlready())
				setTwitterDialog();
			else
				loginToTwitter();
		}
	}

	//algemene methoden
	//----------------------------------------------------------------------------------------------
	private Object getValueFromIntent(Intent intent, String key)
	{
		Object objectIn = null;

		if (intent.hasExtra(key))
		{
			// Intent getters return the default on a type mismatch, so -1 marks "not an int" and
			// the lookup falls back to long, then String; e.g. a long 42 gives -1 then 42L, and a
			// String "7" gives -1, -1L, then "7". An actual int or long of -1 also falls through
			// to the String lookup.
			Integer integer = intent.getIntExtra(key, -1);
			objectIn = integer;
			if (objectIn.getClass().equals(Integer.class))
			{
				integer = (Integer) objectIn;
				if (integer == -1)
					objectIn = intent.getLongExtra(key, -1);
			}

			if (objectIn.getClass().equals(Long.class))
			{
				if ((Long) objectIn == -1L)
					objectIn = intent.getStringExtra(key);
			}
			// Empty strings count as absent, so callers get either a non-empty value or null.
			if (objectIn != null &&(!objectIn.getClass().equals(String.class) || !objectIn.equals("")))
				return objectIn;
		}
		return null;
	}

	//twitter
	//----------------------------------------------------------------------------------------------
	private void initTwitter()
	{
		twitter = TwitterFactory.getSingleton();
		try
		{
			// twitter4j throws IllegalStateException when consumer credentials are already set on
			// the shared singleton, so repeated calls keep the existing ones.
			twitter.setOAuthConsumer("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
		}
		catch (IllegalStateException ignored)
		{
		}
	}

	/**
	 * Returns false when preferences are unavailable, which routes sharing to the login flow.
	 */
	private boolean isTwitterLoggedInAlready()
	{
		// return twitter login status from Shared Preferences
		return sharedPreferences != null && sharedPreferences.getBoolean("isTwitterLogedIn", false);
	}

	//laadt de data
	//----------------------------------------------------------------------------------------------
	private void loadDataFromSource()
	{
		MediaItemHandler mediaItemHandler;
		NieuwsHandler nieuwsHandler;
		BlogBerichtMediaItemHandler blogBerichtMediaItemHandler;
		//kijk welke bron we hebben
		if (source != null)
		{
			// Each source type needs an Integer sourceID; a Long or String id from the intent
			// leaves the list empty.
			if (source.equals("VALUE_MEDIA_VIEWER_SOURCE_MEDIA_ALBUM")) //bron = media album
			{
				if (sourceID != null && sourceID.getClass().equals(Integer.class)) //bron id valideren
				{
					//ophalen handler van het album
					mediaItemHandler = Factory.getMediaItemHandlerInstance((Integer) sourceID);
					if (mediaItemHandler != null)
						//haalt alle mediaitems op van het mediaalbum en plaats deze in die mediaviewerobjects
						mediaItemHandler.fillListWithMediaViewerObjects(mediaViewerObjects);
				}
			}
			else if (source.equals("VALUE_MEDIA_VIEWER_SOURCE_NIEUWS")) //bron = nieuws
			{
				if (sourceID != null && sourceID.getClass().equals(Integer.class)) //bron id valideren
				{
					//ophalen nieuws van de actieve school
					nieuwsHandler = Factory.getNieuwsHandlerInstance(Factory.getSchoolHandlerInstance().getActieveSchool().getID());
					if (nieuwsHandler != null)
						//haalt alle mediaitems op van het nieuwsbericht en plaats deze in die mediaviewerobjects
						nieuwsHandler.fillListWithMediaViewerObjects(mediaViewerObjects, (Integer) sourceID);
				}
			}
			// Although this is a separate if, source can equal only one of the three strings, so
			// at most one branch adds items.
			if (source.equals("VALUE_MEDIA_VIEWER_SOURCE_BLOG_BERICHT_MEDIA_ITEMS")) //bron = blog_berichten_mediaitems
			{
				if (sourceID != null && sourceID.getClass().equals(Integer.class)) //bron id valideren
				{
					blogBerichtMediaItemHandler = Factory.getBlogBerichtMediaItemHandler((Integer) sourceID);
					if (blogBerichtMediaItemHandler != null)
						blogBerichtMediaItemHandler.fillListWithMediaViewerObjects(mediaViewerObjects);
				}
			}
		}
	}

	private void loginToTwitter()
	{
		if (twitter == null)
			initTwitter();

		// getOAuthRequestToken does network I/O, which Android forbids on the main thread, so it
		// runs on a new thread and the browser launch is posted back with runOnUiThread.
		new Thread(new Runnable()
		{
			@Override public void run()
			{
				try
				{
					if (twitter != null)
					{
						requestToken = twitter.getOAuthRequestToken("oauth://schoolpraatschoolspecifiekcallback");
						Runnable arunnable = new Runnable()
						{
							@Override public void run()
							{
								Uri uri = Uri.parse(requestToken.getAuthenticationURL());
								startActivity(new Intent(Intent.ACTION_VIEW, uri));
							}

						};
						runOnUiThread(arunnable);
					}
				}
				catch (Exception e)
				{
					// On failure the trace is printed and no browser is opened.
					e.printStackTrace();
				}
			}
		}).start();
	}

	//zet het logo van de school, of start de download ervan
	private void setSchoolLogo()
	{
		if (school != null && logo != null)
		{
			// When the school carries a Download object it is handed to DownloadHandler instead of
			// loading the logo now.
			Download download = school.getDownloadLogo();
			if (download == null)
			{
				if (school.getLogoApp() != null && !school.getLogoApp().equals(""))
				{
					Drawable drawable = logo.getDrawable();
					if (drawable != null)
					{
						// The current placeholder's minimum size sets both the fetch size and the
						// view's minimum height, so without a placeholder drawable nothing is
						// fetched.
						int width = drawable.getMinimumWidth();
						int height = drawable.getMinimumHeight();
						logo.setMinimumHeight(height);
						ImageManager.fetchBitmapScaledThreaded(school.getLogoApp(), width, height, logo);
					}
				}
			}
			else
				DownloadHandler.downloadFile(download);
		}
	}

	private void setTwitterDialog()
	{
		final Dialog dialogTwitter = new Dialog(this);
		// Set the screen content from a layout resource
		// The resource will be inflated, adding all top-level views to the screen.
		dialogTwitter.setContentView(R.layout.twitterlayout);
		dialogTwitter.setTitle("Tweet");
		EditText editText = dialogTwitter.findViewById(R.id.tweetTekst);
		// The tweet text starts as the share title and can be edited before sending.
		editText.setText(deelTitel);
		//controleren of het bestand bestaat
		if (new File(deelBestand).isFile())
		{
			// The preview is fetched scaled to a width of 100 dp converted to pixels.
			ImageView imageView = dialogTwitter.findViewById(R.id.tweetImage);
			if (imageView != null)
				ImageManager.fetchBitmapScaledThreaded(deelBestand, SchoolPraatModel.dpToPx(100), 0, imageView);
		}
		else
		{
			// Without an existing file both the photo label and the image view are hidden.
			dialogTwitter.findViewById(R.id.tweetFoto).setVisibility(View.INVISIBLE);
			dialogTwitter.findViewById(R.id.tweetImage).setVisibility(View.INVISIBLE);
		}
		dialogTwitter.findViewById(R.id.tweetOK).setOnClickListener(new View.OnClickListener()
		{
			// Kept as a field of the listener so the posting thread below can read the text
			// captured at click time.
			private String tweetText;

			@Override
			public void onClick(View arg0)
			{
				tweetText = ((EditText) dialogTwitter.findViewById(R.id.tweetTekst)).getText().toString();

				// Text over 140 characters only shows a toast, e.g. 150 characters gives "De tweet
				// is 150 karakters…", and nothing is sent.
				if (tweetText.length() > 140)
					SchoolPraatModel.makeToast("De tweet is " + tweetText.length() + " karakters terwijl die maar 140 karakters mag zijn", false);
				else
				{
					SchoolPraatModel.setViewVisible(dialogTwitter.findViewById(R.id.tweetProgressContainter));
					new Thread(new Runnable()
					{
						@Override public void run()
						{
							try
							{
								if (sharedPreferences != null)
								{
									// A separate Twitter instance is built from the stored access
									// token and secret instead of the shared singleton; missing
									// preference values become empty strings.
									ConfigurationBuilder builder = new ConfigurationBuilder();
									builder.setOAuthConsumerKey("YOUR_TWITTER_CONSUMER_KEY");
									builder.setOAuthConsumerSecret("YOUR_TWITTER_CONSUMER_SECRET");

									// Access Token
									String access_token = sharedPreferences.getString("oauth_token", "");
									// Access Token Secret
									String access_token_secret = sharedPreferences.getString("oauth_token_secret", "");

									AccessToken accessToken = new AccessToken(access_token, access_token_secret);
									Twitter twitter = new TwitterFactory(builder.build()).getInstance(accessToken);

									StatusUpdate status = new StatusUpdate(tweetText);
									status.setMedia(new File(deelBestand));
									twitter.updateStatus(status);
									// On success the toast shows and the dialog is dismissed from
									// this worker thread; a TwitterException shows an error toast
									// and leaves the dialog open.
									SchoolPraatModel.makeToast("Tweet is verstuurd", true);
									dialogTwitter.dismiss();
								}
							}
							catch (TwitterException e)
							{
								SchoolPraatModel.makeToast("Er is wat fout gegaan, probeer het later nogmaals", false);
								e.printStackTrace();
							}
						}

					}).start();
				}
			}

		});
		dialogTwitter.findViewById(R.id.tweetCancel).setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Cancel closes the dialog without posting anything.
				dialogTwitter.dismiss();
			}
		});
		dialogTwitter.show();
	}
}
