/*
 * Robolectric tests that open the school's home, go through each content menu (agenda,
 * information, news, photos, team) and check which rows appear and what a tap opens. The agenda
 * tests export items to a device calendar provider and read the stored events back. Each test gets
 * its home through home(), which keeps the controller in thuis so verlaat can close it after the
 * test. The helpers find and tap views by their visible text, read the HTML a web view last
 * loaded, and answer the calendar permission request by passing a result back to the activity.
 */
package com.elrerel.schoolpraatayundo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.elrerel.schoolpraatayundo.dataClasses.MediaItem;
import com.elrerel.schoolpraatayundo.fragments.actieveSchool.agenda.LeesVerder;
import com.elrerel.schoolpraatayundo.fragments.actieveSchool.agenda.Start;
import com.elrerel.schoolpraatayundo.fragments.actieveSchool.media.MediaItemsOverzicht;
import com.elrerel.schoolpraatayundo.fragments.actieveSchool.mediaViewer.EenFotoTegelijk;
import com.elrerel.schoolpraatayundo.fragments.actieveSchool.mediaViewer.EenFotoTegelijkViewPagerFragment;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import host.DeviceProvider;

/** The content modules from the school's home: agenda, information, news, media and team. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class ContentModulesTest {
	/**
	 * Controller of the home the current test opened; set in home() and closed in verlaat.
	 */
	private ActivityController<SchoolActivity> thuis;

	/** The school's home; left as the person leaves the app after the test, so the next one starts afresh. */
	private SchoolActivity home() throws Exception {
		// Stored before get() is called, so the @After method can close the home even when a later
		// step of the test fails.
		thuis = AppRun.home();
		return thuis.get();
	}

	/**
	 * Runs after every test, including failing ones.
	 */
	@After
	public void verlaat() {
		AppRun.close(thuis);
	}

	@Test
	public void agendaListItemAndExportToTheCalendar() throws Exception {
		// The calendar provider and its three calendars are set up before the home opens, so the
		// export has calendars to write to.
		ContentResolver resolver = kalenders();
		// Both permissions are granted in advance, so the export runs without the permission
		// request that agendaExportAsksForCalendarAccessFirst answers.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
		SchoolActivity school = home();
		ListView lijst = AppRun.openMenu(school, "Agenda", Start.class).getView().findViewById(R.id.fragmentActieveSchoolAgendaStartListView);
		// Rows load asynchronously; the test waits until a known item's text is shown.
		AppRun.waitFor("agenda rows", () -> AppRun.texts(lijst).contains("Laatste schooldag"));
		// the accent colour, the day-off colour, then alternating rows; a row without text or image has no arrow
		int[] kleuren = {0xFF005AA0, school.getColor(R.color.licht_groen), Color.WHITE};
		// Only the first three rows are checked: the first row, the day-off row and the first
		// white row.
		for (int i = 0; i < kleuren.length; i++) {
			assertEquals(kleuren[i], ((ColorDrawable) lijst.getChildAt(i).findViewById(R.id.AgendaBackgroundItem).getBackground()).getColor());
		}
		// The day-off row has no detail text or image, so its arrow image view has no drawable.
		assertNull(((ImageView) lijst.getChildAt(1).findViewById(R.id.VerderAgendaItem)).getDrawable());

		View scherm = school.getWindow().getDecorView();
		// The settings button opens the export choices that klik then taps by their text.
		school.findViewById(R.id.drawerCenterSettings).performClick();
		klik(scherm, "Alle agenda items");
		ziet(scherm, "Alle agenda items zijn succesvol opgeslagen");
		klik(scherm, "OK");
		// GregorianCalendar uses the default time zone and Calendar.MARCH, so this is 19:30 local
		// time on 25 March 2025. Dividing by 1000 below matches the whole seconds that events()
		// produces.
		long ouderavond = new GregorianCalendar(2025, Calendar.MARCH, 25, 19, 30).getTimeInMillis();
		List<String> events = events(resolver);
		// All five agenda items are exported. Each event starts with calendar ID 2, the second
		// calendar that kalenders inserts and describes as primary.
		assertEquals(5, events.size());
		assertEquals("2 Ouderavond " + ouderavond / 1000, events.get(0));

		school.findViewById(R.id.drawerCenterSettings).performClick();
		klik(scherm, "Selectie maken");
		// Koningsdag is tapped twice and toggles back off, so only Schoolreis and Sportdag stay
		// selected: 5 existing events plus 2 gives the 7 asserted below.
		for (String titel : new String[] {"Schoolreis", "Koningsdag", "Sportdag", "Koningsdag"}) {
			AppRun.tapRow(lijst, titel);
		}
		klik(scherm, "Opslaan in agenda");
		ziet(scherm, "De geselecteerde agenda items zijn succesvol opgeslagen");
		klik(scherm, "OK");
		events = events(resolver);
		assertEquals(7, events.size());
		// The selected items come after the first five events, in the order they were tapped.
		assertTrue(events.get(5).startsWith("2 Schoolreis ") && events.get(6).startsWith("2 Sportdag "));

		// Tapping a row opens the item's detail fragment: its title, its group and the date in the
		// test locale's long format.
		AppRun.tapRow(lijst, "Ouderavond");
		View item = AppRun.fragment(school, LeesVerder.class).getView();
		assertTrue(AppRun.texts(item).startsWith("Ouderavond\nAlle groepen\nTuesday 25 March 2025\n"));
		assertTrue(html(item, R.id.OmschrijvingAgenda).contains("Om 19.30 uur in de aula."));
	}

	@Test
	public void agendaExportAsksForCalendarAccessFirst() throws Exception {
		// No permissions are granted here, so pressing save starts the system permission request.
		ContentResolver resolver = kalenders();
		SchoolActivity school = home();
		ListView lijst = AppRun.openMenu(school, "Agenda", Start.class).getView().findViewById(R.id.fragmentActieveSchoolAgendaStartListView);
		AppRun.waitFor("agenda rows", () -> AppRun.texts(lijst).contains("Sportdag"));
		View scherm = school.getWindow().getDecorView();
		school.findViewById(R.id.drawerCenterSettings).performClick();
		klik(scherm, "Selectie maken");
		AppRun.tapRow(lijst, "Sportdag");
		klik(scherm, "Opslaan in agenda");
		// refused: nothing saved and the selection closes
		antwoord(school, PackageManager.PERMISSION_DENIED);
		assertTrue(events(resolver).isEmpty());
		// After a refusal the export bar is no longer shown.
		assertFalse(scherm.findViewById(R.id.agendaExportContainer).isShown());

		school.findViewById(R.id.drawerCenterSettings).performClick();
		klik(scherm, "Alle agenda items");
		// The shadow grant is set before the granted answer is delivered, so any permission check
		// the app makes afterwards also finds access granted.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
		antwoord(school, PackageManager.PERMISSION_GRANTED);
		ziet(scherm, "Alle agenda items zijn succesvol opgeslagen");
		// Only the five events from "Alle agenda items" are stored, which shows the refused
		// selection saved nothing.
		assertEquals(5, events(resolver).size());
	}

	@Test
	public void informatieChaptersAndDirectnaar() throws Exception {
		SchoolActivity school = home();
		// Fully qualified because agenda's Start is already imported under that simple name.
		Fragment start = AppRun.openMenu(school, "Informatie", com.elrerel.schoolpraatayundo.fragments.actieveSchool.informatie.Start.class);
		ListView lijst = start.getView().findViewById(R.id.fragmentActieveSchoolStandaardListView);
		// An exact match: two chapters, each followed by a newline from AppRun.texts.
		AppRun.waitFor("chapters", () -> AppRun.texts(lijst).equals("Schooltijden\nVakanties\n"));
		AppRun.tapRow(lijst, "Vakanties");
		View hoofdstuk = AppRun.fragment(school, com.elrerel.schoolpraatayundo.fragments.actieveSchool.informatie.LeesVerder.class).getView();
		ImageView visual = hoofdstuk.findViewById(R.id.VisualInformatie);
		// The chapter image loads asynchronously, so the test waits for a drawable.
		AppRun.waitFor("chapter image", () -> visual.getDrawable() != null);
		assertTrue(html(hoofdstuk, R.id.OmschrijvingInformatie).contains("zie de schoolgids"));

		// the menu's first chapter by order, without a list
		View direct = AppRun.openMenu(school, "Schoolgids", com.elrerel.schoolpraatayundo.fragments.actieveSchool.informatie.LeesVerder.class).getView();
		// A menu entry pointing at a chapter opens the detail directly; the only visible text is
		// its title.
		assertEquals("Schoolgids\n", AppRun.texts(direct));
		assertTrue(html(direct, R.id.OmschrijvingInformatie).contains("In de schoolgids leest u hoe wij werken."));
	}

	@Test
	public void nieuwsMoreOlderNewsArticleAndItsImages() throws Exception {
		SchoolActivity school = home();
		ListView lijst = AppRun.openMenu(school, "Nieuws", com.elrerel.schoolpraatayundo.fragments.actieveSchool.nieuws.Start.class).getView().findViewById(R.id.fragmentActieveSchoolStandaardListView);
		// rijen reads every row through the adapter, including rows off screen. The first page
		// holds three articles, then the "more" row.
		AppRun.waitFor("news", () -> rijen(lijst).equals("Sportdag groot succes|Nieuw schoolplein|Nieuwe gymzaal|Meer nieuws laden|"));
		// meerLaden taps the "more" row, which appends the next page of older articles.
		meerLaden(lijst);
		AppRun.waitFor("older news", () -> rijen(lijst).endsWith("|Nieuwe gymzaal|Luizencontrole|Rapportgesprekken|Nationale voorleesdagen|Meer nieuws laden|"));
		meerLaden(lijst);
		// After the last page no "more" row is left at the end.
		AppRun.waitFor("oldest news", () -> rijen(lijst).endsWith("|Nationale voorleesdagen|Gelukkig nieuwjaar|"));

		AppRun.tapRow(lijst, "Sportdag groot succes");
		View artikel = AppRun.fragment(school, com.elrerel.schoolpraatayundo.fragments.actieveSchool.nieuws.LeesVerder.class).getView();
		assertEquals("Sportdag groot succes\nFriday 14 March 2025\n", AppRun.texts(artikel));
		ViewPager galerij = artikel.findViewById(R.id.imageGallery);
		// The gallery adapter is set asynchronously; this article has three images.
		AppRun.waitFor("gallery", () -> galerij.getAdapter() != null && galerij.getAdapter().getCount() == 3);
		// The paging container holds one indicator per image.
		assertEquals(3, ((ViewGroup) artikel.findViewById(R.id.imageGalleryPagingContainer)).getChildCount());
		galerij.setCurrentItem(1);
		Fragment tweede = ((androidx.fragment.app.FragmentStatePagerAdapter) galerij.getAdapter()).getItem(1);
		AppRun.waitFor("second image", () -> tweede.getView() != null);
		tweede.getView().findViewById(R.id.nieuwsAfbeelding).performClick();
		// Tapping the second image opens the media viewer at that image, so its counter reads "2 /
		// 3".
		ActieveSchoolMediaItemDetailsActivity viewer = AppRun.next(school, ActieveSchoolMediaItemDetailsActivity.class).get();
		View pager = AppRun.fragment(viewer, EenFotoTegelijkViewPagerFragment.class).getView();
		assertEquals("2 / 3\n", AppRun.texts(pager));
	}

	@Test
	public void mediaAlbumItemsViewerVideoAndSavingToTheGallery() throws Exception {
		// The MediaStore provider is registered, so saving an image writes to a gallery this test
		// can query.
		Robolectric.setupContentProvider(DeviceProvider.class, MediaStore.AUTHORITY);
		SchoolActivity school = home();
		ListView albums = AppRun.openMenu(school, "Foto's", com.elrerel.schoolpraatayundo.fragments.actieveSchool.media.Start.class).getView().findViewById(R.id.fragmentActieveSchoolStandaardListView);
		AppRun.waitFor("albums", () -> AppRun.texts(albums).equals("Sportdag\nSchoolreis\n"));
		AppRun.tapRow(albums, "Schoolreis");
		View album = AppRun.fragment(school, MediaItemsOverzicht.class).getView();
		assertEquals("Naar de dierentuin\n", AppRun.texts(album));
		GridView grid = album.findViewById(R.id.fragmentActieveSchoolMediaItemsGridView);
		// Waits for both items and for the first item's app image field to be filled, so the grid
		// is fully bound before the tap.
		AppRun.waitFor("album items", () -> grid.getChildCount() == 2 && !((MediaItem) grid.getAdapter().getItem(0)).getAfbeeldingApp().isEmpty());
		// Position 1 is the second item, the album's video.
		grid.performItemClick(grid.getChildAt(1), 1, grid.getItemIdAtPosition(1));

		ActieveSchoolMediaItemDetailsActivity viewer = AppRun.next(school, ActieveSchoolMediaItemDetailsActivity.class).get();
		View pager = AppRun.fragment(viewer, EenFotoTegelijkViewPagerFragment.class).getView();
		assertEquals("2 / 2\n", AppRun.texts(pager));
		View video = AppRun.fragment(viewer, EenFotoTegelijk.class).getView();
		// A video is shown in the embed web view, while the image view stays hidden.
		AppRun.waitFor("video", () -> video.findViewById(R.id.FragmentMediaViewerEenFotoTegelijkYoutube).isShown());
		assertTrue(shadowOf((WebView) video.findViewById(R.id.FragmentMediaViewerEenFotoTegelijkYoutube)).getLastLoadDataWithBaseURL().data
				.contains("src=\"https://www.youtube.com/embed/schoolreis\""));
		assertFalse(video.findViewById(R.id.FragmentMediaViewerEenFotoTegelijk).isShown());

		((ViewPager) pager.findViewById(R.id.FragmentMediaViewerEenFotoTegelijkViewPager)).setCurrentItem(0);
		// Moving the pager to page 0 updates the counter to the first of two.
		assertEquals("1 / 2\n", AppRun.texts(pager));
		viewer.findViewById(R.id.actieveSchoolMediaItemDetailsActivitySettings).performClick();
		Menu opties = shadowOf(viewer).getOptionsMenu();
		assertEquals("Afbeelding downloaden", opties.getItem(0).getTitle());
		// The options menu item is selected directly, as a tap on it would do.
		viewer.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, opties.getItem(0));
		assertEquals("De afbeelding is opgeslagen in de galerij", ShadowToast.getTextOfLatestToast());
		// Location where the viewer stores the downloaded image.
		Uri galerij = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
		ContentResolver resolver = viewer.getContentResolver();
		try (Cursor c = resolver.query(galerij, new String[] {MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null);
				InputStream foto = resolver.openInputStream(ContentUris.withAppendedId(galerij, 1))) {
			// The saved file's name starts with a date in the form digits_digits_digits_, and
			// exactly one image is stored.
			assertTrue(c.moveToFirst() && c.getString(0).matches("\\d{4}_\\d\\d_\\d\\d_.*") && c.getCount() == 1);
			// The stored bytes equal the stub file, so the image is saved unchanged. ID 1 is the
			// only row the query above found.
			assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/files/foto1.png")), foto.readAllBytes());
		}
	}

	@Test
	public void teamGridAndPerson() throws Exception {
		SchoolActivity school = home();
		GridView grid = AppRun.openMenu(school, "Team", com.elrerel.schoolpraatayundo.fragments.actieveSchool.team.Start.class).getView().findViewById(R.id.fragmentActieveSchoolTeamGridView);
		// The grid's text in adapter order: one name per person.
		AppRun.waitFor("team", () -> AppRun.texts(grid).equals("Anna de Vries\nBram Jansen\nCarla Bakker\n"));
		AppRun.tapRow(grid, "Anna de Vries");
		View persoon = AppRun.fragment(school, com.elrerel.schoolpraatayundo.fragments.actieveSchool.team.Details.class).getView();
		assertEquals("Anna de Vries\nDirecteur\n", AppRun.texts(persoon));
		// The person's photo has loaded into the detail view.
		assertNotNull(((ImageView) persoon.findViewById(R.id.VisualTeam)).getDrawable());
		assertTrue(html(persoon, R.id.OmschrijvingTeam).contains("Aanwezig op maandag tot en met donderdag."));
	}

	/** The device's calendar app with three calendars; the second is the account's own (primary). */
	private static ContentResolver kalenders() {
		// Registers the calendar provider under the CalendarContract authority for the current
		// test.
		Robolectric.setupContentProvider(DeviceProvider.class, CalendarContract.AUTHORITY);
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		// Each pair holds an account name and an owner account. Only the second pair has both
		// equal, which the doc comment calls the account's own (primary) calendar.
		String[][] kalenders = {{"werk@example.nl", "team@example.nl"}, {"ouder@example.nl", "ouder@example.nl"}, {"sport@example.nl", "club@example.nl"}};
		for (String[] kalender : kalenders) {
			ContentValues values = new ContentValues();
			values.put(Calendars.ACCOUNT_NAME, kalender[0]);
			values.put(Calendars.OWNER_ACCOUNT, kalender[1]);
			// The display name is the account name.
			values.put(Calendars.CALENDAR_DISPLAY_NAME, kalender[0]);
			resolver.insert(Calendars.CONTENT_URI, values);
		}
		return resolver;
	}

	/** The events in the calendar: "calendar title start-in-seconds". */
	private static List<String> events(ContentResolver resolver) {
		List<String> events = new ArrayList<>();
		// No selection or sort order is given, so rows come back in the provider's order; the
		// tests rely on it being insertion order.
		try (Cursor c = resolver.query(Events.CONTENT_URI, new String[] {Events.CALENDAR_ID, Events.TITLE, Events.DTSTART}, null, null, null)) {
			while (c.moveToNext()) {
				// The start time is truncated to whole seconds, matching the expected value
				// computed in the agenda test.
				events.add(c.getInt(0) + " " + c.getString(1) + " " + c.getLong(2) / 1000);
			}
		}
		return events;
	}

	/** The person answers the system's question for the calendar permissions. */
	private static void antwoord(SchoolActivity school, int antwoord) {
		// The permission request is started as an activity for result; its intent lists the asked
		// permissions under the key used by the androidx request-permissions contract.
		Intent vraag = shadowOf(school).getNextStartedActivityForResult().intent;
		String[] namen = vraag.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
		// Both calendar permissions must be asked for together, in this order.
		assertArrayEquals(new String[] {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}, namen);
		// The same answer is given for both permissions, in the result layout that contract
		// parses.
		shadowOf(school).receiveResult(vraag, Activity.RESULT_OK, new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", namen)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {antwoord, antwoord}));
	}

	/** The texts of all rows of a list, as scrolling through it shows them, "|" after each row. */
	private static String rijen(AdapterView<?> lijst) {
		StringBuilder rijen = new StringBuilder();
		// getView with a null convert view builds every row fresh from the adapter, so rows that
		// are not laid out on screen are included too.
		for (int i = 0; i < lijst.getAdapter().getCount(); i++) {
			// Newlines inside a row become spaces and ends are trimmed, so each row is one segment
			// before its "|".
			rijen.append(AppRun.texts(lijst.getAdapter().getView(i, null, lijst)).replace('\n', ' ').trim()).append('|');
		}
		return rijen.toString();
	}

	/** Taps the "more" row at the end of the list. */
	private static void meerLaden(ListView lijst) {
		// Builds the last row from the adapter and clicks that view itself, which triggers the
		// row's own click handler rather than the list's item listener.
		lijst.getAdapter().getView(lijst.getCount() - 1, null, lijst).performClick();
	}

	/** The HTML that a web view of the page shows. */
	private static String html(View pagina, int id) {
		// Reads the data the web view was given by its last loadDataWithBaseURL call.
		return shadowOf((WebView) pagina.findViewById(id)).getLastLoadDataWithBaseURL().data;
	}

	/** Waits until the screen shows the text. */
	private static void ziet(View scherm, String tekst) {
		// The text may appear anywhere under the screen; the text itself also serves as the wait's
		// description.
		AppRun.waitFor(tekst, () -> AppRun.texts(scherm).contains(tekst));
	}

	/** Taps the visible view that shows the text. */
	private static void klik(View root, String tekst) {
		View view = vind(root, tekst);
		// The failure message names the text that could not be found.
		assertNotNull("no " + tekst, view);
		view.performClick();
	}

	private static View vind(View view, String tekst) {
		// A view that is not visible is skipped together with its children, so hidden views with
		// the same text are never tapped.
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		// The whole text must match exactly; a longer text that merely contains it does not count.
		if (view instanceof TextView && tekst.contentEquals(((TextView) view).getText())) {
			return view;
		}
		// Depth first in child order: the first match found is returned.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View gevonden = vind(((ViewGroup) view).getChildAt(i), tekst);
			if (gevonden != null) {
				return gevonden;
			}
		}
		return null;
	}
}
