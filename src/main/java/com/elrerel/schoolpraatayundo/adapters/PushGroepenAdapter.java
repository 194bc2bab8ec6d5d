/*
 * Shows a school's push-notification groups as a checkbox list and keeps the chosen group ids in
 * gekozenGroepen, seeded from SchoolPraatModel in the constructor. When group choice needs no
 * password, tapping a row flips its checkbox icon and adds or removes the group id in that list.
 * Each tap saves the list to SharedPreferences at once as a comma-joined string. The first tap
 * also schedules one server call after 3 seconds, and that call reads the list as it stands then.
 * syncObject guards the list between the click handler and the delayed task, and
 * viewHasBeenDestroyed nulls the list and the preferences, which turns both into no-ops.
 */
package com.elrerel.schoolpraatayundo.adapters;

import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrerel.callCollector.CallCollector;
import com.elrerel.defaultClasses.BaseAdapterEigen;
import com.elrerel.image.ImageManager;
import com.elrerel.schoolpraatayundo.R;
import com.elrerel.schoolpraatayundo.dataClasses.PushGroepen;
import com.elrerel.schoolpraatayundo.dataClasses.School;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class PushGroepenAdapter extends BaseAdapterEigen {

    /**
     * Lock shared by the click handler and the delayed runnable so the list is not changed while
     * it is being iterated.
     */
    private final Object syncObject = new Object();
    /**
     * Row click handler, attached in getView only when group choice needs no password; the row tag
     * is the PushGroepItem holder.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (v.getTag() instanceof PushGroepItem) {
                StringBuilder ids = new StringBuilder();

                if (gekozenGroepen != null) {
                    synchronized (syncObject) {
                        PushGroepItem item = (PushGroepItem) v.getTag();

                        // The current icon is matched by reference, so a match needs
                        // fetchDrawableResource to return the same Drawable object that getView
                        // set. If no branch matches, nothing is toggled, but the list is still
                        // saved and sent.
                        if (item.checkbox.getDrawable() == ImageManager.fetchDrawableResource(R.drawable.icon_checkbox_aan)) {
                            item.checkbox.setImageDrawable(ImageManager.fetchDrawableResource(R.drawable.icon_checkbox_uit));
                            gekozenGroepen.remove(String.valueOf(item.id));
                        }
                        else if (item.checkbox.getDrawable() == ImageManager.fetchDrawableResource(R.drawable.icon_checkbox_opwit_aan)) {
                            item.checkbox.setImageDrawable(ImageManager.fetchDrawableResource(R.drawable.icon_checkbox_opwit_uit));
                            gekozenGroepen.remove(String.valueOf(item.id));
                        }
                        else if (item.checkbox.getDrawable() == ImageManager.fetchDrawableResource(R.drawable.icon_checkbox_opwit_uit)) {
                            item.checkbox.setImageDrawable(ImageManager.fetchDrawableResource(R.drawable.icon_checkbox_opwit_aan));
                            gekozenGroepen.add(String.valueOf(item.id));
                        }
                        else if (item.checkbox.getDrawable() == ImageManager.fetchDrawableResource(R.drawable.icon_checkbox_uit)) {
                            item.checkbox.setImageDrawable(ImageManager.fetchDrawableResource(R.drawable.icon_checkbox_aan));
                            gekozenGroepen.add(String.valueOf(item.id));
                        }

                        // Join the non-empty ids with commas for local storage, for example
                        // ["3","7"] becomes "3,7".
                        String tempGroep;
                        Iterator iterator = gekozenGroepen.iterator();
                        while (iterator.hasNext()) {
                            tempGroep = (String) iterator.next();
                            if (!tempGroep.equals("")) {
                                if (ids.length() > 0)
                                    ids.append(",");

                                ids.append(tempGroep);
                            }
                        }
                    }
                }

                if (preferences != null) {
                    SharedPreferences.Editor editor = preferences.edit();
                    // The key is per school, for example school 12 gives "pushgroepen_12".
                    editor.putString("pushgroepen_" + schoolID, ids.toString());
                    editor.apply();
                }

                // Debounce: only the first tap starts the 3000 ms timer. Taps during that wait
                // only change the list, and the runnable sends whatever the list holds when it
                // runs.
                if (!runnableIsRunning) {
                    runnableIsRunning = true;
                    SchoolPraatModel.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (gekozenGroepen != null) {
                                StringBuilder ids = new StringBuilder();

                                // The server format wraps each id in @ signs, for example
                                // ["3","7"] becomes "@3@@7@".
                                synchronized(syncObject) {
                                    String tempGroep;
                                    Iterator iterator = gekozenGroepen.iterator();
                                    while (iterator.hasNext()) {
                                        tempGroep = (String) iterator.next();
                                        if (!tempGroep.equals("")) {
                                            ids.append("@");
                                            ids.append(tempGroep);
                                            ids.append("@");
                                        }
                                    }
                                }

                                if (preferences != null) {
                                    HashMap<String, Object> params = new HashMap<String, Object>();
                                    params.put("schoolid", schoolID);
                                    params.put("os", "android");
                                    // The device registration id comes from preferences and
                                    // defaults to "" when none is stored.
                                    params.put("deviceid", preferences.getString("PUSH_NOTIFICATION_REGISTRATION_ID", ""));
                                    params.put("instellingen", ids.toString());

                                    CallCollector.addAction("50", params, 0.0F, true, false);

                                    // The flag is cleared here, inside the preferences check, so
                                    // the next tap can schedule a new send.
                                    runnableIsRunning = false;
                                }
                            }
                        }
                    }, 3000);

                }
            }
        }
    };
    /**
     * Stays 0 when the constructor gets a null school, so the preference key and the seeded list
     * then use id 0.
     */
    private int schoolID;
    private int textColorInactief;
    private boolean isOpWit;
    /**
     * When true, getView attaches no click listener, so rows cannot be toggled from this adapter.
     */
    private boolean groepkeuzeMetWachtwoord;
    /**
     * Ids kept as strings, for example "42", matching the format saved in preferences.
     */
    private ArrayList<String> gekozenGroepen;
    private boolean runnableIsRunning = false;
    private SharedPreferences preferences = SchoolPraatModel.getSharedPreferences();

    public PushGroepenAdapter(School school) {
        if (school != null) {
            schoolID = school.getID();

            if (school.getMenu_nietactief_tekst() != null && !school.getMenu_nietactief_tekst().equals("")) {
                textColorInactief = SchoolPraatModel.getColorIntegerFromRGBString(school.getMenu_nietactief_tekst());
            }
            else {
                textColorInactief = SchoolPraatModel.getColorFromResources(R.color.white);
            }

            // The exact inactive text color "57,57,57" selects the "opwit" checkbox icon set
            // instead of the default set.
            if (school.getMenu_nietactief_tekst() != null && school.getMenu_nietactief_tekst().equals("57,57,57")) {
                isOpWit = true;
            }

            if (school.isGroepsKeuzeMetWachtwoord()) {
                groepkeuzeMetWachtwoord = true;
            }
        }

        // A new ArrayList wraps the model's selection, so toggles change this adapter's list and
        // not the list object returned by the model.
        gekozenGroepen = new ArrayList<String>(SchoolPraatModel.getGekozenPushGroepen(schoolID));
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        PushGroepItem item;
        PushGroepen object = (PushGroepen) getItem(position);

        if (v == null) {
            v = inflater.inflate(R.layout.listview_push_groep, parent, false);

            if (!groepkeuzeMetWachtwoord)
                v.setOnClickListener(clickListener);

            item = new PushGroepItem();
            item.checkbox = (ImageView) v.findViewById(R.id.checkBox);
            item.groepNaam = (TextView) v.findViewById(R.id.groepNaam);

            // Text color is applied only once, when the row is first inflated; recycled rows keep
            // it.
            if (item.checkbox != null) {
                item.groepNaam.setTextColor(textColorInactief);
            }

            v.setTag(item);
        }

        item = (PushGroepItem) v.getTag();
        if (item != null) {

            item.groepNaam.setText(object.getNaam());

            // id is rebound on every call, so a recycled row's click toggles the group it now
            // shows.
            item.id = object.getVeldid();

            // The icon variant follows isOpWit, so the click handler's reference checks see one of
            // the four icons it knows.
            if (gekozenGroepen.contains(String.valueOf(object.getVeldid()))) {
                if (isOpWit)
                    item.checkbox.setImageDrawable(ImageManager.fetchDrawableResource(R.drawable.icon_checkbox_opwit_aan));
                else
                    item.checkbox.setImageDrawable(ImageManager.fetchDrawableResource(R.drawable.icon_checkbox_aan));
            } else {
                if (isOpWit)
                    item.checkbox.setImageDrawable(ImageManager.fetchDrawableResource(R.drawable.icon_checkbox_opwit_uit));
                else
                    item.checkbox.setImageDrawable(ImageManager.fetchDrawableResource(R.drawable.icon_checkbox_uit));
            }
        }

        return v;
    }

    /**
     * Checks by the group's veldid as a string; returns false for a missing item or after
     * viewHasBeenDestroyed.
     */
    public boolean isGroepAangevinkt(int groepItem) {
        PushGroepen object = (PushGroepen) getItem(groepItem);
        if (object != null && gekozenGroepen != null) {
            if (gekozenGroepen.contains(String.valueOf(object.getVeldid())))
                return true;
        }
        return false;
    }

    public void setGekozenGroepen(ArrayList<String> gekozenGroepen) {
        // Stores the given list itself, so later taps add to and remove from the caller's list.
        this.gekozenGroepen = gekozenGroepen;
    }

    public void viewHasBeenDestroyed() {
        // After this, a pending delayed send finds gekozenGroepen null and sends nothing, and taps
        // no longer save anything.
        preferences = null;
        if (gekozenGroepen != null) {
            gekozenGroepen.clear();
            gekozenGroepen = null;
        }
        super.viewHasBeenDestroyed();
    }

    /**
     * View holder kept as the row tag: the bound group's veldid and the row's two views.
     */
    public static final class PushGroepItem {
        int id;
        ImageView checkbox;
        TextView groepNaam;
    }

}
