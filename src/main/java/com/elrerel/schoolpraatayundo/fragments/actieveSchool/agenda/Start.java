/*
 * Shows a school's agenda items in a list and can copy them into the device calendar. Whether
 * gekozenAgendaItems is null or holds a list decides what a tap on an item does. When it is null,
 * the tap opens a detail screen. When it holds a list, the tap adds or removes that item from the
 * selection. The export options either gather every item and export at once, or open a save/cancel
 * bar so the user can pick items by hand. Export checks the calendar permissions and asks for them
 * when missing. It then inserts one event per usable item, shows an alert with the result, closes
 * the bar and clears the selection.
 */
package com.elrerel.schoolpraatayundo.fragments.actieveSchool.agenda;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.schoolpraatayundo.R;
import com.elrerel.schoolpraatayundo.dataClasses.Agenda;
import com.elrerel.schoolpraatayundo.handlers.AgendaHandler;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatFragment;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class Start extends SchoolPraatFragment {

	private ListView               listView;
	private AgendaHandler          agendaHandler;
	private AgendaAdapter          adapter;
	/**
	 * Null outside selection mode; otherwise the IDs of the chosen agenda items, and its presence
	 * makes item taps toggle.
	 */
	private ArrayList<Integer>     gekozenAgendaItems;
	/**
	 * Chooses between the "all items" and "selected items" wording of the export alerts.
	 */
	private boolean                isVolledigeExport;

	private View                   agendaExportContainer;
	private View                   agendaExportAnnuleren;
	private View                   agendaExportOpslaan;

	private OnItemClickListener    listViewItemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view2, int position, long id) {

			if(adapter != null && menu != null) {
				Agenda agenda = (Agenda)adapter.getItem(position);
				if(agenda != null) {
					if(gekozenAgendaItems != null) {
						if(gekozenAgendaItems.contains(agenda.getID())) {
							// Removes by the index found, because passing the int ID directly
							// would pick remove(int) and drop an element by position.
							gekozenAgendaItems.remove(gekozenAgendaItems.indexOf(agenda.getID()));
						} else {
							gekozenAgendaItems.add(agenda.getID());
						}
						reloadList();
					} else if(!agenda.getOmschrijving().equals("") || !agenda.getAfbeeldingOnline().equals("")) {
						Bundle objectData = new Bundle(2);
						objectData.putInt("menuid", menu.getID());
						objectData.putInt("agendaid", agenda.getID());
						nextFragment(objectData, LeesVerder.class);
					}
				}
			}
		}
	};
	private OnClickListener        agendaExportOptieClickListener  = new OnClickListener() {

		@Override
		public void onClick(View view) {

			if(view != null && view.getTag() != null && view.getTag().getClass().equals(String.class)) {
				if(view.getTag().equals("alleItems")) {
					isVolledigeExport = true;
					if(agendaHandler != null) {
						// Fills the selection with the ID of every object in the handler, then
						// exports straight away without showing the bar.
						gekozenAgendaItems = new ArrayList<Integer>(agendaHandler.getNumberOfObject());
						for(BaseObject object : agendaHandler.getAllObjects()) {
							gekozenAgendaItems.add(object.getID());
						}
						addAgendaItemsAanAgenda();
					}
				} else if(view.getTag().equals("selectie")) {
					isVolledigeExport = false;
					// Only opens the bar; the export itself waits for the save button.
					openExportKnoppen();
				}
			}
		}
	};
	private OnClickListener        agendaExportAnnulerenClickListener  = new OnClickListener() {

		@Override
		public void onClick(View view) {

			sluitExportKnoppen();
		}
	};
	private OnClickListener        agendaExportOpslaanClickListener  = new OnClickListener() {

		@Override
		public void onClick(View view) {

			addAgendaItemsAanAgenda();
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		
		if(rootView != null) {
			listView                = (ListView)findViewById(R.id.fragmentActieveSchoolAgendaStartListView);
			agendaExportAnnuleren   = findViewById(R.id.agendaExportAnnuleren);
			agendaExportContainer   = findViewById(R.id.agendaExportContainer);
			agendaExportOpslaan     = findViewById(R.id.agendaExportOpslaan);
		}
		// setData needs the school ID to get the handler, so the data and the listeners are set up
		// only when a school is present.
		if(school != null) {
			setData();
			setListeners();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return super.createView(R.layout.fragment_actieveschool_agenda_start, inflater, container);
	}

	@Override
	public void onDestroyView() {

		// The adapter is told before the reference is dropped, so it can detach from the view
		// first.
		if(adapter != null) {
			adapter.viewHasBeenDestroyed();
			adapter = null;
		}
		listView = null;
		listViewItemClickListener = null;
		agendaHandler = null;
		agendaExportOptieClickListener = null;
		agendaExportAnnuleren = null;
		agendaExportContainer = null;
		agendaExportOpslaan = null;
		agendaExportAnnulerenClickListener = null;
		agendaExportOpslaanClickListener = null;
		super.onDestroyView();
	}

	@Override
	protected void permissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// 12346 is the code used by the request in addAgendaItemsAanAgenda. A grant retries the
		// export and a denial closes the bar, and every code still reaches super.
		if(requestCode == 12346) {
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				addAgendaItemsAanAgenda();
			} else {
				sluitExportKnoppen();
			}
		}
		super.permissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void updateFragmentData() {

		if(agendaHandler != null) {
			// Calls haalAgendaOp on the handler before the base refresh.
			agendaHandler.haalAgendaOp();
		}
		super.updateFragmentData();
	}

	@Override
	protected void setActivtyDataGoed() {

		// Swaps the normal option action for the export options, whose views carry the "alleItems"
		// and "selectie" tags handled above.
		setNormaleOptieActie(false);
		setAgendaExportOpties(agendaExportOptieClickListener);
	}

	// Returns the primary calendar, otherwise the last one found, or 1 when there are none
	private int getCalendarId(Context context) {
		
		// Stays 1 when the cursor is null or has no rows.
		int  id        = 1;

		Cursor cursor = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, 
									new String[]{
											CalendarContract.Calendars._ID,
											CalendarContract.Calendars.ACCOUNT_NAME,
											CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
											CalendarContract.Calendars.OWNER_ACCOUNT,
											CalendarContract.Calendars.IS_PRIMARY
									},
									null,
									null,
									null);
		if(cursor != null) {
			try {
				if(cursor.moveToFirst()) {
					do {
						// Overwritten on every row, so if no row is marked primary the last row's
						// ID is returned.
						id = (int)cursor.getLong(0);
						// Column 4 is IS_PRIMARY in the projection above.
						if(cursor.getString(4).equals("1")) {
							break;
						}
					} while(cursor.moveToNext());
				}
			} finally {
				cursor.close();
			}
		}
		return id;
	}

	private void addAgendaItemsAanAgenda() {
		
		if(activity != null) {
			// Both permissions are needed. Otherwise the request in the else branch is made and
			// the answer returns through permissionsResult.
			if(isPermissionGranted(Manifest.permission.WRITE_CALENDAR) && isPermissionGranted(Manifest.permission.READ_CALENDAR)) {
				if(gekozenAgendaItems != null && agendaHandler != null && activity != null) {
					boolean       goed     = false;
					// With an empty selection nothing is inserted and no alert appears, but the
					// bar is still closed below.
					if(gekozenAgendaItems.size() > 0) {
						int               calendarId = getCalendarId(activity);
						ContentResolver   cr         = activity.getContentResolver();
						for(int id : gekozenAgendaItems) {
							Agenda agenda = (Agenda)agendaHandler.getObjectByID(id);
							if(agenda != null) {
								String[] dateArray = agenda.getDatum().split("-");
								// The date must split on "-" into year, month and day; items whose
								// date does not split into three parts are skipped without notice.
								if(dateArray.length == 3) {
									ContentValues values    = new ContentValues();
									Calendar      startCal  = Calendar.getInstance();
									Calendar      endCal    = Calendar.getInstance();
									if(agenda.getTijdstip() > 0) {
										// Tijdstip is read as minutes since midnight. For example,
										// 570 gives 9 hours and 30 minutes, so the event runs from
										// 09:30:00 to 09:30:59. The month is lowered by one
										// because Calendar months start at 0.
										int uren    = agenda.getTijdstip() / 60;
										int minuten = agenda.getTijdstip() - (uren * 60);
										startCal.set(Integer.parseInt(dateArray[0]), Integer.parseInt(dateArray[1]) - 1, Integer.parseInt(dateArray[2]), uren, minuten, 0);
										endCal.set(Integer.parseInt(dateArray[0]),   Integer.parseInt(dateArray[1]) - 1, Integer.parseInt(dateArray[2]), uren, minuten, 59);
									} else {
										// set(year, month, day) leaves the hour, minute and second
										// from getInstance unchanged, so the event takes the
										// current clock time on that date.
										startCal.set(Integer.parseInt(dateArray[0]), Integer.parseInt(dateArray[1]) - 1, Integer.parseInt(dateArray[2]));
										endCal.set(Integer.parseInt(dateArray[0]),   Integer.parseInt(dateArray[1]) - 1, Integer.parseInt(dateArray[2]));
									}
									values.put(CalendarContract.Events.DTSTART, startCal.getTimeInMillis());
									values.put(CalendarContract.Events.DTEND, endCal.getTimeInMillis());
									values.put(CalendarContract.Events.TITLE, agenda.getTitel());
									values.put(CalendarContract.Events.DESCRIPTION, agenda.getOmschrijving());
									values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
									values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().toString());
									Uri eventUri = cr.insert(CalendarContract.Events.CONTENT_URI, values);
									// An insert counts as done when the returned URI ends in a
									// positive row ID. One such insert is enough for the success
									// alert.
									if(eventUri != null && Long.parseLong(eventUri.getLastPathSegment()) > 0) {
										goed = true;
									}
								}
							}
						}
						if(goed) {
							if(!isVolledigeExport) {
								SchoolPraatModel.makeAlertViewWithOnlyAnOKButton("Agenda items", "De geselecteerde agenda items zijn succesvol opgeslagen");
							} else {
								SchoolPraatModel.makeAlertViewWithOnlyAnOKButton("Agenda items", "Alle agenda items zijn succesvol opgeslagen");
							}
						} else {
							if(!isVolledigeExport) {
								SchoolPraatModel.makeAlertViewWithOnlyAnOKButton("Agenda items", "De geselecteerde agenda items konden niet opgeslagen worden");
							} else {
								SchoolPraatModel.makeAlertViewWithOnlyAnOKButton("Agenda items", "Alle agenda items konden niet opgeslagen worden");
							}
						}
					}
				}
				// Runs after every attempt made with permission, hiding the bar and leaving
				// selection mode.
				sluitExportKnoppen();
			} else {
				startRequestPermission(new String[] {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}, 12346);
			}
		}
	}

	private void openExportKnoppen() {

		SchoolPraatModel.setViewVisible(agendaExportContainer);
		if(agendaHandler != null) {
			// Starts with an empty list; it being non-null is what turns item taps into toggles.
			gekozenAgendaItems = new ArrayList<Integer>(agendaHandler.getNumberOfObject());
			setGekozenAgendaItems();
		}
	}

	private void reloadList() {
		
		if(adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	private void setData() {

		// Begins outside selection mode.
		gekozenAgendaItems = null;
		agendaHandler      = Factory.getAgendaHandlerInstance(school.getID());
		adapter            = new AgendaAdapter();
		adapter.setBaseHandlerDataChangedListener(agendaHandler);
		// The adapter gets a sorted copy of the handler's objects and is registered for the
		// handler's data-change events.
		adapter.setObjects(agendaHandler.getAllObjectsSortedCloned());
		adapter.setGekozenAgedaItems(gekozenAgendaItems);
		if(listView != null) {
			listView.setAdapter(adapter);
		}
	}

	private void setGekozenAgendaItems() {

		if(adapter != null) {
			adapter.setGekozenAgedaItems(gekozenAgendaItems);
			reloadList();
		}
	}

	private void setListeners() {

		if(listView != null) {
			listView.setOnItemClickListener(listViewItemClickListener);
		}
		if(agendaExportAnnuleren != null) {
			agendaExportAnnuleren.setOnClickListener(agendaExportAnnulerenClickListener);
		}
		if(agendaExportOpslaan != null) {
			agendaExportOpslaan.setOnClickListener(agendaExportOpslaanClickListener);
		}
	}

	private void sluitExportKnoppen() {

		// Hides the bar with GONE and hands the adapter a null selection, so no items stay marked.
		SchoolPraatModel.setViewInvisibleWithGone(agendaExportContainer);
		gekozenAgendaItems = null;
		setGekozenAgendaItems();
	}
}
