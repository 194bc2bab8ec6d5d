package com.elrerel.defaultClasses;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.elrerel.callCollector.CallCollector;
import com.elrerel.download.DownloadHandler;
import com.elrerel.image.ImageManager;
import com.elrerel.overlay.KnoppenOverlay;
import com.elrerel.schoolpraatayundo.R;
import com.elrerel.sound.SoundManager;
import com.elrerel.upload.UploadHandler;

public class BaseActivity extends FragmentActivity implements
		FragmentHandler.FragmentHasLoadedListener {

	public static final int ACTIVITY_ONCREATE = 1;
	public static final int ACTIVITY_ONSTART = 2;
	public static final int ACTIVITY_ONRESUME = 3;
	public static final int ACTIVITY_ISRUNNING = 4;
	public static final int ACTIVITY_ONPAUSE = 5;
	public static final int ACTIVITY_ONSTOP = 6;
	public static final int ACTIVITY_ONDESTROY = 7;

	private String OKString;

	private boolean stopTheStartOfAnActivity;
	private boolean stopTheFinishOfAnActiviy;

	private int activityStatus;

	private FragmentHandler fragmentHandler;

	protected KnoppenOverlay alertView;

	protected boolean isCallActive;

	protected boolean isFromOnCreate;

	@Override
	public void finish() {
		/* Ontkoppel de drawables van de content view voor het afsluiten */
		BaseModel.unbindDrawables(findViewById(android.R.id.content));
		super.finish();
	}

	public int getActivityStatus() {
		return activityStatus;
	}

	public KnoppenOverlay getAlertView() {
		return alertView;
	}

	public KnoppenOverlay makeAlertViewWithOnlyAnOKButton(final String titel, final String tekst, final String leftTekst, final DialogInterface.OnClickListener dialogOnClickLietener) {
		/* Maakt een KnoppenOverlay object aan met enkel een mogelijkheid om op de OK-Knop te drukken. Hierdoor moet er niet steeds terug getypt worden door andere classes */
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (alertView != null) {

					alertView.setTitel(titel);
					alertView.setTekst(tekst);
					alertView.setLeftTekst(leftTekst);

					// The OK button and listener are added only when the overlay is closed, so a
					// second call while it is open only replaces title and texts and adds no
					// duplicate button.
					if (!alertView.isViewOpen()) {				
						alertView.setButtonDialogClickListener(dialogOnClickLietener);
						alertView.addButton(OKString, OKString);

						alertView.onOpenSluitActie();
					}
				}
			}			
		});

		// Returned before the UI-thread runnable has run, so the caller may get the overlay before
		// its texts are set; null after onDestroy.
		return alertView;
	}

	public void startRequestPermission(final String permission, final int requestCode) {			
		/* Reroute naar BaseFragment */
		if (fragmentHandler != null) {
			if (fragmentHandler.getCurrentlyLoadedFragment() != null) {
				fragmentHandler.getCurrentlyLoadedFragment().startRequestPermission(permission, requestCode);
			}
		}
	}

	public boolean isPermissionGranted(String permission) {
		/* Kijk of de gebruiker de benodigde permissions heeft toegekend */
		return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
	}

	public boolean isStopTheFinishOfAnActiviy() {
		return stopTheFinishOfAnActiviy;
	}

	public boolean isStopTheStartOfAnActivity() {
		return stopTheStartOfAnActivity;
	}

	@Override
	public void onBackPressed() {		
		backAction();
	}

	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		// -1337 is the item id for closing the app; onMenuItemSelected compares against the same
		// value, so both must change together.
		menu.add(Menu.NONE, -1337, Menu.NONE, getResources().getString(R.string.CloseTheApp));

		return super.onCreateOptionsMenu(menu);
	};

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (item.getItemId() == -1337) {				
			menuActionWantsToCloseTheApp();
		}

		return super.onMenuItemSelected(featureId, item);
	};

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		/* Reroute naar FragmentHandler */
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (fragmentHandler != null) {
			fragmentHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			/* Verander de afmetingen van het scherm. Hieruit kunnen benodigde parameters voor bib. methodes worden berekend (bijvoorbeeld het aantal kolommen die de GrindView object mag maken) */
			if (isFromOnCreate) {
				BaseModel.setScreenDimentions(findViewById(android.R.id.content));
			}

			/* Verander de staat van het systeem naar "ISRUNNING" */
			activityStatus = ACTIVITY_ISRUNNING;

			/* Geef door aan de FragmentHandler */
			if (fragmentHandler != null) {
				fragmentHandler.viewWidthAndHeightAreNowAvailable();
			}

			// Cleared after the first focus so later focus changes, such as closing a dialog, do
			// not measure again.
			isFromOnCreate = false;
		}

		super.onWindowFocusChanged(hasFocus);
	}

	public void openBrowserForUrl(String url) {
		/* Open een browservenster en geef de 'gekregen' URL mee */		
		Intent myIntent = new Intent(Intent.ACTION_VIEW);
		myIntent.setData(Uri.parse(url));

		/* Start de acitviteit en sluit deze achteraf NIET af */
		setStopTheFinishOfAnActiviy(true);
		try {
			startActivity(myIntent);
		} catch (ActivityNotFoundException e) {
			setStopTheFinishOfAnActiviy(false);
		}
	}

	public void setStopTheFinishOfAnActiviy(boolean stopTheFinishOfAnActiviy) {
		this.stopTheFinishOfAnActiviy = stopTheFinishOfAnActiviy;
	}

	public void setStopTheStartOfAnActivity(boolean stopTheStartOfAnActivity) {
		this.stopTheStartOfAnActivity = stopTheStartOfAnActivity;
	}

	@Override
	public void startActivity(Intent intent) {
		/* 
		 * Indien de Activiteit al op het punt van stoppen staat dan hoort er geen nieuwe activity meer gestart te worden. 
		 */
		if(activityStatus <= ACTIVITY_ISRUNNING) {
			if (!stopTheStartOfAnActivity) {
				super.startActivity(intent);

				// Unless stopTheFinishOfAnActiviy is set, starting another activity also finishes
				// this one and clears the image cache and sound state, so each start replaces the
				// current screen.
				if(!stopTheFinishOfAnActiviy) {
					ImageManager.clearMemoryCache();
					SoundManager.reset();

					/* Sluit deze Activiteit af */
					finish();
				}
			}
		}
	}

	public void startActivityForResultOnMainThread(final Intent intent, final int requestCode) {
		runOnUiThread(new Runnable() {				
			@Override
			public void run() {
				startActivityForResult(intent, requestCode);
			}
		});	
	}

	public void startActivityForResultOnMainThread(final Intent intent, final int requestCode, final boolean ignoreActivityStatus) {
		runOnUiThread(() -> {
			startActivityForResult(intent, requestCode, ignoreActivityStatus);
		});	
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// Routes the framework overload through the status check, so a plain
		// startActivityForResult is dropped once the activity is pausing or stopped.
		startActivityForResult(intent, requestCode, false);
	}

	/* Indien ignoreActivityStatus op 'true' gezet werd dan wordt de waarde van 'activityStatus' genegeerd */
	public void startActivityForResult(Intent intent, int requestCode, boolean ignoreActivityStatus) {
		// ignoreActivityStatus lets a caller start for a result even after onPause, but
		// stopTheStartOfAnActivity still blocks the start in every case.
		if ((activityStatus <= ACTIVITY_ISRUNNING) || ignoreActivityStatus) {
			if (!stopTheStartOfAnActivity) {
				super.startActivityForResult(intent, requestCode);
			}
		}
	}

	public void startActivityOnMainThread(final Intent intent) {
		runOnUiThread(new Runnable() {				
			@Override
			public void run() {
				startActivity(intent);
			}
		});	
	}

	protected void backAction() {		
		// Back first closes an open alert; only when none is open may the fragment handler consume
		// it, and only if it returns true does the app close.
		if (alertView != null && alertView.isViewOpen()) {	
			alertView.sluitView();
		} else {
			boolean closeTheApp = true;

			if (fragmentHandler != null) {
				closeTheApp = fragmentHandler.backAction();
			}

			if (closeTheApp) {			
				backActionWantsToCloseTheApp();
			}
		}
	}

	protected void backActionWantsToCloseTheApp() {
		/* 
		 * Laat de app sluiten 
		 * 
		 * Dit kan uiteraard overschreven worden om eigen actie te ondernemen 
		 */
		closeTheApp();
	}

	protected BaseFragment getCurrentlyLoadedFragment() {
		if (fragmentHandler != null) {
			return fragmentHandler.getCurrentlyLoadedFragment();
		}

		return null;
	}

	protected void loadFragment(Class<?> targetClass) {
		loadFragment(null, targetClass);
	}

	protected void loadFragment(Bundle bundle, Class<?> targetClass) {
		if (fragmentHandler != null) {
			fragmentHandler.nextFragment(bundle, targetClass);
		}		
	}

	protected void menuActionWantsToCloseTheApp() {
		/* 
		 * Laat de app sluiten
		 * 
		 * Dit kan uiteraard overschreven worden om eigen actie te ondernemen
		 */
		closeTheApp();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		/* When an activity that you started is gone, you get this notification here! */

		if (fragmentHandler != null) {
			fragmentHandler.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		BaseModel.setActivity(this);

		/* 
		 * Start de variabele op, alle extra checks worden onnodig als deze op false staat. Deze
		 * kan enkel op 'true' gezet worden om dwingende redenen in de code onderweg.
		 */
		stopTheFinishOfAnActiviy = false;

		/* Verander de staat van het systeem naar "ONCREATE" */
		activityStatus = ACTIVITY_ONCREATE;

		isFromOnCreate = true;

		/* Haal de bibliotheekstrings op */
		OKString = BaseModel.getStringFromResources(R.string.ok);

		/* Maak het ALERTVIEW object aan */
		alertView = new KnoppenOverlay(this.getLayoutInflater(), 0);
		alertView.setAutoReset(true);
	}

	@Override
	protected void onDestroy() {
		/* Verander de staat van het systeem naar "ONDESTROY" */
		activityStatus = ACTIVITY_ONDESTROY;

		if (fragmentHandler != null) {
			fragmentHandler.onDestroy();
			fragmentHandler = null;
		}

		OKString = null;

		if (alertView != null) {
			alertView.instanceWillBeDestroyed();
			alertView = null;
		}

		if (BaseModel.isAppIsClosed()) {
			// Global shutdown runs only when the app is closing and this is the activity BaseModel
			// still refers to, so destroying an older activity does not close downloads or the
			// database.
			if (equals(BaseModel.getActivity())) {
				DownloadHandler.onAppClose();
				UploadHandler.onAppClose();

				BaseModel.setActivityStillNeeded(false);
				BaseModel.setDatabaseStillNeeded(false);
				BaseModel.onAppDestroy();
			}
		}

		/* Roep de bovenliggende methode NA het uitvoeren van de opkuis aan. */		
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// After closeTheApp every activity that resumes finishes at once instead of registering
		// itself as the current activity.
		if (BaseModel.isAppIsClosed()) {
			finish();
		} else {
			BaseModel.setActivity(this);
		}

		/* Verander de staat van het systeem naar "ONRESUME". We verwittigen dan onderliggende fragmenten dat ze "mogen" starten */
		activityStatus = ACTIVITY_ONRESUME;

		/* Laat de variabele op "OFF" */
		stopTheFinishOfAnActiviy = false;
	}

	@Override
	protected void onPause() {
		super.onPause();

		/* Verander de staat van het systeem naar "ONPAUSE". We verwittigen dan onderliggende fragmenten dat ze "moeten" stoppen */
		activityStatus = ACTIVITY_ONPAUSE;	
	}

	@Override
	protected void onStart() {
		/* Verander de staat van het systeem naar "ONSTART". We verwittigen dan onderliggende fragmenten dat ze opgestart zijn */
		activityStatus = ACTIVITY_ONSTART;

		super.onStart();
	}

	@Override
	protected void onStop() {
		/* Verander de staat van het systeem naar "ONSTOP" */
		activityStatus = ACTIVITY_ONSTOP;

		super.onStop();
	}

	protected void reloadActivity() {
		// Starts a new instance of the same class; through startActivity this also finishes the
		// current instance unless stopTheFinishOfAnActiviy is set.
		startActivity(new Intent(this, getClass()));
	}

	/* Geef de ID van de FRAMELAYOUT door, of 0 indien je geen FRAMELAYOUT wilt. */
	protected void setContentFrameID(int frameLayoutID) {
		// Without a positive frame id no FragmentHandler exists, and every fragment call in this
		// class then becomes a no-op.
		if(frameLayoutID > 0) 
			fragmentHandler = new FragmentHandler(frameLayoutID, this, findViewById(android.R.id.content), getSupportFragmentManager());	

	}

	@Override
	public void fragmentHasLoaded() {
		/* Mogelijkheid voor subklassen om dit te implementeren */
	}

	protected void setOnClickListener(final int id, final View.OnClickListener onClickListener) {
		/* Set onClickListener */
		setOnClickListener(findViewById(id), onClickListener);
	}

	protected void setOnClickListener(final View view, final View.OnClickListener onClickListener) {
		/* Set onClickListener */
		BaseModel.setOnClickListener(view, onClickListener);
	}

	private void closeTheApp() {
		// Guarded so the shutdown sequence runs at most once while the app is marked closed.
		if (!BaseModel.isAppIsClosed()) {
			/* Stel de variabelen in op true */
			BaseModel.setActivityStillNeeded(true);
			BaseModel.setDatabaseStillNeeded(true);

			/* Maak de 'cache' leeg om 'out-of-memory' te vermijden */
			ImageManager.clearMemoryCache();
			ImageManager.onAppClose();

			/* Sluit de Activiteit af */
			finish();

			BaseModel.onAppClose();

			/* Sluit de database af */
			Database.onAppClose();

			/* Vernietig ook het object van de CallCollector */
			CallCollector.onAppClose();

			/* Vraag de garbage collector om het geheugen te pogen 'opkuisen' */
			System.gc();
		}
	}
}
