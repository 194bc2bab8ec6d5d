/*
 * Base fragment that ties each screen to shared app state. In onActivityCreated it resolves the
 * OAuth handler, the logged-in account, the active school and this fragment's Menu entry from the
 * "menuid" argument, and only then checks for a stored push notification. The static
 * actieveMenuID, shared by every instance, records which menu has focus. fragmentIsMainFocus sets
 * that ID and passes focus down to the nested loaded fragment, and onResume refreshes the activity
 * only for the fragment whose menu matches it. The OAuth listener is added in setData, removed in
 * onPause and added again in onResume, with oAuthListenerRemoved recording which of these
 * happened. Subclasses react through the shouldForceLogout and handlePushMessage hooks.
 */
package com.elrerel.schoolpraatayundo.mainClasses;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.elrerel.callCollector.CallCollector;
import com.elrerel.callCollector.JSON;
import com.elrerel.defaultClasses.BaseActivity;
import com.elrerel.defaultClasses.BaseFragment;
import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.listeners.OAuthListener;
import com.elrerel.oAuth.OAuthHandler;
import com.elrerel.schoolpraatayundo.ActieveSchoolMediaItemDetailsActivity;
import com.elrerel.schoolpraatayundo.R;
import com.elrerel.schoolpraatayundo.SchoolActivity;
import com.elrerel.schoolpraatayundo.dataClasses.Menu;
import com.elrerel.schoolpraatayundo.dataClasses.ScholenAccounts;
import com.elrerel.schoolpraatayundo.dataClasses.School;
import com.elrerel.schoolpraatayundo.dataClasses.Teksten;
import com.elrerel.schoolpraatayundo.fragments.actieveSchool.MainLoadFragment;
import com.elrerel.schoolpraatayundo.handlers.ScholenAccountsHandler;
import com.elrerel.schoolpraatayundo.handlers.ScholenAccountsValuesHandler;

import java.util.List;

import org.json.JSONObject;

/**
 * Basis class van de fragmenten voor School Praat App
 *
 */
public class SchoolPraatFragment extends BaseFragment {
	/**
	 * This value is shared by all fragment instances. Zero means no menu is active yet, and in
	 * that case setData picks a default.
	 */
	protected static int actieveMenuID = 0;
	protected Menu menu;
    protected School school;
    protected ScholenAccounts scholenAccounts;
    protected OAuthHandler oAuthHandler;
    /**
     * Set to true in onActivityCreated and false in onDestroyView; this class never reads it.
     */
    protected boolean pollingAlowedToRun;
	protected OAuthListener oAuthListener = new OAuthListener() {
		@Override
		public void shouldStop() {

		}
		
		@Override
		public void shouldForceLogout() {
            SchoolPraatModel.log("SchoolPraatFragmentOAuth -> oAuthListener -> shouldForceLogout");
            SchoolPraatModel.log("SchoolPraatFragmentOAuth -> oAuthListener -> SchoolPraatFragment.this.getClass(): " + SchoolPraatFragment.this.getClass());
            // The overridable hook always runs on the UI thread, whatever thread the OAuth
            // callback arrives on.
            SchoolPraatFragment.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SchoolPraatModel.log("SchoolPraatFragmentOAuth -> oAuthListener -> runnable -> SchoolPraatFragment.this.getClass(): " + SchoolPraatFragment.this.getClass());
                    SchoolPraatFragment.this.shouldForceLogout();
                }
            });
		}
		
		@Override
		public void canProceed() {
			
		}
	};
	/**
	 * Set to true once onPause has unregistered the listener. onResume uses it to decide whether
	 * to register again, and onDestroyView uses it to skip a second removal.
	 */
	private boolean oAuthListenerRemoved;
    protected ScholenAccountsHandler scholenAccountsHandler;
    protected ScholenAccountsValuesHandler scholenAccountsValuesHandler;

    /**
     * After a reset, the next setData with a valid menu picks the default menu again.
     */
    public static void resetActieveMenuID() {
        actieveMenuID = 0;
    }

    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        this.pollingAlowedToRun = true;

        // setData must run first, because checkPushData does nothing while this.menu is still
        // null.
        this.setData();
        this.checkPushData();
	}
	
	@Override
	public void onResume() {
        // Only the fragment whose menu is active and which has main focus pushes its navigation,
        // option and share data to the activity. This stops fragments kept in the background from
        // overwriting it.
        if (this.menu != null) {
            if (this.menu.getID() == actieveMenuID) {
                if (this.isFragmentMainFocusInFragmentHandler()) {
                    this.setActivtyDataGoed();
                }
            }
        }

		// The listener is re-registered only if onPause removed it.
		if (this.oAuthHandler != null && this.oAuthListenerRemoved) {
			this.oAuthHandler.addOAuthListener(this.oAuthListener);
		}
		
		super.onResume();
	}

    /**
     * Hides the keyboard and marks this fragment's menu as active before refreshing, so the
     * equality check below passes whenever a menu is set.
     */
    public void fragmentIsMainFocus() {
        SchoolPraatModel.closeOnScreenKeyboard();
        this.setActieveMenuID();

        if (this.menu != null) {
            if (this.menu.getID() == actieveMenuID) {
                this.setActivtyDataGoed();
                this.checkPushData();
            }
        }

        // Focus is then handed on through the chain of nested loaded fragments. The cast requires
        // every loaded child to be a SchoolPraatFragment.
        SchoolPraatFragment fragment = (SchoolPraatFragment)this.getCurrentlyLoadedFragment();
        if (fragment != null) {
            fragment.fragmentIsMainFocus();
        }
    }

    /**
     * The call is forwarded depth-first to the nested loaded fragment, and each level then calls
     * startCallAction(true). A chain of three nested fragments therefore calls it three times.
     */
    public void updateFragmentData() {
        SchoolPraatFragment fragment = (SchoolPraatFragment)this.getCurrentlyLoadedFragment();
        if (fragment != null) {
            fragment.updateFragmentData();
        }
        CallCollector.startCallAction(true);
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	
	
	@Override
	public void onDestroyView() {
		// Dropping these references means a destroyed view holds on to no model objects.
		this.pollingAlowedToRun = false;

		this.menu = null;
		this.school = null;
		this.scholenAccounts = null;

		this.scholenAccountsHandler = null;
		this.scholenAccountsValuesHandler = null;

		if (this.oAuthHandler != null) {
			// The listener is removed only if onPause has not already removed it.
			if (!this.oAuthListenerRemoved) {
				this.oAuthHandler.removeOAuthListener(this.oAuthListener);
			}
			this.oAuthHandler = null;
		}
		// The listener is kept, so setData can add it again when the view is recreated.
		this.oAuthListenerRemoved = false;
		
		super.onDestroyView();
	}
	
	@Override
	public void onPause() {

		// The listener is removed on every pause so OAuth events are not delivered to a fragment
		// in the background.
		if (this.oAuthHandler != null ) {
			this.oAuthHandler.removeOAuthListener(this.oAuthListener);
			this.oAuthListenerRemoved = true;
		}
		
		super.onPause();
	}

    /**
     * Returns whatever the shared text handler holds for this ID; setTextAndTitle checks the
     * result for null.
     */
    protected Teksten getAppTekst(int id) {
        return (Teksten)Factory.getTekstenHandlerInstance().getObjectByID(id);
    }

	protected void openBrowserForUrl(String url) {
		if (this.activity != null) {
			this.activity.openBrowserForUrl(url);
		}
	}
	
	protected void setActivtyDataGoed() {
        this.setNormaleNavigatieActie(true);
        this.setNormaleOptieActie(true);
        this.setSocialMediaData();
	}
	
	protected void setAgendaExportOpties(View.OnClickListener clickListener) {
        // When the fragment has no activity, this falls back to the model's global activity.
        // getClass().equals matches only the exact class, so a subclass of SchoolActivity is
        // skipped.
        BaseActivity baseActivity = this.activity != null ? this.activity : SchoolPraatModel.getActivity();
		if (baseActivity != null && baseActivity.getClass().equals(SchoolActivity.class)) {
			((SchoolActivity)baseActivity).setAgendaExportOpties(clickListener);
		}
	}
	
	protected void setFileLocationToSave(String fileLocation) {
        BaseActivity baseActivity = this.activity != null ? this.activity : SchoolPraatModel.getActivity();
		if (baseActivity != null && baseActivity.getClass().equals(ActieveSchoolMediaItemDetailsActivity.class)) {
			((ActieveSchoolMediaItemDetailsActivity)baseActivity).setFileLocationToSave(fileLocation);
		}
	}
	
	protected void setNormaleNavigatieActie(boolean aan) {
		// Unlike the share and export setters, this one has no fallback to the model's activity
		// and does nothing when the fragment is detached.
		if (this.activity != null && this.activity.getClass().equals(SchoolActivity.class)) {
			((SchoolActivity)this.activity).setNormaleNavigatieActie(aan);
		}
	}
	
	protected void setNormaleOptieActie(boolean aan) {
		if (this.activity != null && this.activity.getClass().equals(SchoolActivity.class)) {
			((SchoolActivity)this.activity).setNormaleOptieActie(aan);
		}
	}

    protected void setSocialMediaData() {
        // Passes null for all three values to the same activity methods the three-argument form
        // uses.
        this.setSocialMediaData(null, null, null);
    }

    protected void setSocialMediaData(String subject, String title, String tekst) {
        BaseActivity baseActivity = this.activity != null ? this.activity : SchoolPraatModel.getActivity();
        // Only SchoolActivity and ActieveSchoolMediaItemDetailsActivity, matched by exact class,
        // receive share data; any other activity gets nothing.
        if (baseActivity != null && baseActivity.getClass().equals(SchoolActivity.class)) {
            ((SchoolActivity)baseActivity).setSocialMediaData(subject, title, tekst);
        }
        else if (baseActivity != null && baseActivity.getClass().equals(ActieveSchoolMediaItemDetailsActivity.class)) {
            ((ActieveSchoolMediaItemDetailsActivity)baseActivity).setSocialMediaData(subject, title, tekst);
        }
    }

    protected void setTextAndTitle(int textID, int titleID, int textViewID) {
        Teksten teksten = this.getAppTekst(textID);
        // If no text has this ID, neither view is touched.
        if (teksten != null) {
            this.setText(teksten.getTekst(), textViewID);
            this.setTitle(teksten.getTitel(), titleID);
        }
    }

    protected void setTextAndTitle(String tekst, String titel, int titleID, int textViewID) {
        this.setText(tekst, textViewID);
        this.setTitle(titel, titleID);
    }

	protected void setText(String tekst, int textViewID) {
		// An ID of 0 or less means "no view". For example, setTextAndTitle("a", "b", 0, R.id.x)
		// sets only the text view and leaves the title alone.
		if (textViewID > 0) {
			TextView textView = (TextView)this.findViewById(textViewID);
			if (textView != null) {
			    textView.setText(tekst);
            }
		}
	}

    protected void setTitle(String title, int titleViewID) {
        if (titleViewID > 0) {
            TextView titleView = (TextView)this.findViewById(titleViewID);
            if (titleView != null) {
                titleView.setText(title);
            }
        }
    }

    /**
     * The default only logs; SchoolPraatFragmentOAuth overrides it to navigate back.
     */
    protected void shouldForceLogout() {
        SchoolPraatModel.log("SchoolPraatFragmentOAuth -> SchoolPraatFragment -> shouldForceLogout");
    }

    /**
     * Consumes a pending push stored in shared preferences as KEY_PUSH_MESSAGE, with KEY_PUSH_DATA
     * optional. A message without data, or with data lacking "module", is shown as an alert and
     * deleted. Otherwise the push is taken only by the fragment whose menu soort equals the module
     * and whose veldid equals data.menuid. Example: module "M" with data {menuid: 7} matches a
     * menu with soort "M" and veldid 7. A push that does not match stays stored for another
     * fragment to take.
     */
    private void checkPushData() {
        SchoolPraatModel.log("checkPushData -> SchoolPraatFragment -> 1");
        SchoolPraatModel.log("checkPushData -> SchoolPraatFragment -> class: " + this.getClass());
        SchoolPraatModel.log("checkPushData -> SchoolPraatFragment -> menu != null: " + (this.menu != null));
        SchoolPraatModel.log("checkPushData -> SchoolPraatFragment -> !(this instanceof MainLoadFragment): " + !(this instanceof MainLoadFragment));
        // MainLoadFragment instances, and fragments without a menu, never look at push data.
        if (this.menu != null && !(this instanceof MainLoadFragment)) {
            SchoolPraatModel.log("checkPushData -> SchoolPraatFragment -> 2");
            SharedPreferences sharedPreferences = SchoolPraatModel.getSharedPreferences();
            boolean shouldDeletePushData = false;
            JSONObject pushData = null;
            String pushMessage = null;

            if (sharedPreferences != null && sharedPreferences.contains("KEY_PUSH_MESSAGE")) {
                SchoolPraatModel.log("checkPushData -> SchoolPraatFragment -> 3");
                if (!sharedPreferences.contains("KEY_PUSH_DATA")) {
                    SchoolPraatModel.log("checkPushData -> SchoolPraatFragment -> 4");
                    shouldDeletePushData = true;
                    SchoolPraatModel.makeAlertViewWithOnlyAnOKButton(R.string.notificatie_bericht, sharedPreferences.getString("KEY_PUSH_MESSAGE", ""));
                }
                else {
                    SchoolPraatModel.log("checkPushData -> SchoolPraatFragment -> 5");
                    String pushDataString = sharedPreferences.getString("KEY_PUSH_DATA", "");
                    JSONObject pushDataObject = JSON.getJSONObjectFromString(pushDataString);
                    if (JSON.hasKey(pushDataObject, "module")) {
                        SchoolPraatModel.log("checkPushData -> SchoolPraatFragment -> 6");
                        // If "menuid" is missing, menuID stays 0, so only a menu whose veldid is 0
                        // can match.
                        int menuID = 0;

                        if (JSON.hasKey(pushDataObject, "data")) {
                            SchoolPraatModel.log("checkPushData -> SchoolPraatFragment -> 7");
                            pushData = JSON.getJSONObjectFromData(pushDataObject, "data");
                            if (JSON.hasKey(pushData, "menuid")) {
                                SchoolPraatModel.log("checkPushData -> SchoolPraatFragment -> 8");
                                menuID = JSON.getIntFromJSONObject(pushData, "menuid");
                            }
                        }

                        SchoolPraatModel.log("checkPushData -> SchoolPraatFragment -> 9");
                        String module = JSON.getStringFromJSONObject(pushDataObject, "module");
                        // The pushData != null check makes a matching push also require a "data"
                        // object.
                        if (this.menu.getSoort().equals(module) && this.menu.getVeldid() == menuID && pushData != null) {
                            SchoolPraatModel.log("checkPushData -> SchoolPraatFragment -> 10");
                            pushMessage = sharedPreferences.getString("KEY_PUSH_MESSAGE", "");
                            shouldDeletePushData = true;
                        }
                        else {
                            pushData = null;
                        }
                    }
                    else {
                        SchoolPraatModel.log("checkPushData -> SchoolPraatFragment -> 11");
                        shouldDeletePushData = true;
                        SchoolPraatModel.makeAlertViewWithOnlyAnOKButton(R.string.notificatie_bericht, sharedPreferences.getString("KEY_PUSH_MESSAGE", ""));
                    }
                }

                // Both keys are cleared together once the push has been shown or matched; apply()
                // writes them asynchronously.
                if (shouldDeletePushData) {
                    SchoolPraatModel.log("checkPushData -> SchoolPraatFragment -> 12");
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.remove("KEY_PUSH_MESSAGE");
                    editor.remove("KEY_PUSH_DATA");
                    editor.apply();
                }
            }

            SchoolPraatModel.log("checkPushData -> SchoolPraatFragment -> 13");
            // The handler runs after the keys are removed, so the same push is not handed over
            // twice.
            if (pushMessage != null) {
                SchoolPraatModel.log("checkPushData -> SchoolPraatFragment -> 14");
                this.handlePushMessage(pushMessage, pushData);
            }
        }
    }

    /**
     * This hook is empty by default; subclasses that want a matched push override it.
     */
    protected void handlePushMessage(String pushMessage, JSONObject pushData) {

    }

    private void setData() {
        // OAuthHandler
        this.oAuthHandler = Factory.getoAuthHandler();
        this.oAuthHandler.addOAuthListener(this.oAuthListener);

        this.scholenAccountsHandler = Factory.getScholenAccountsHandler();
        // The account is looked up by the access token's user ID. The values handler is set only
        // when that account exists, so it stays null when the user is logged out or unknown.
        if (this.oAuthHandler != null && this.oAuthHandler.isLoggedIn()) {
            this.scholenAccounts = (ScholenAccounts)this.scholenAccountsHandler.getObjectByID(this.oAuthHandler.getAccessTokenUserId());
            if (this.scholenAccounts != null) {
                this.scholenAccountsValuesHandler = Factory.getScholenAccountsValuesHandler(this.scholenAccounts.getVeldid());
            }
        }

        this.school = Factory.getSchoolHandlerInstance().getActieveSchool();

        // Menu
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            // The default of -1, like 0, fails the menuID > 0 test, so no menu is resolved without
            // a valid argument and an active school.
            int menuID = bundle.getInt("menuid", -1);
            if (menuID > 0 && school != null) {
                this.menu = (Menu)Factory.getMenuHandlerInstance(this.school.getID()).getObjectByID(menuID);
                // When no menu is active yet, the entry at index 1 of the sorted list becomes the
                // default, which needs at least two entries. For example, with sorted IDs [3, 8]
                // actieveMenuID becomes 8.
                if (actieveMenuID == 0) {
                    List<BaseObject> menuObjects = Factory.getMenuHandlerInstance(this.school.getID()).getAllObjectsSortedCloned();
                    if (menuObjects != null && menuObjects.size() > 1) {
                        BaseObject baseObject = menuObjects.get(1);
                        if (baseObject != null) {
                            actieveMenuID = baseObject.getID();
                        }
                    }
                }
            }
        }
    }

    private void setActieveMenuID() {
        // A fragment without a menu leaves the current active ID unchanged.
        if (this.menu != null) {
            actieveMenuID = this.menu.getID();
        }
    }
}
