/*
 * Robolectric tests that drive the school's home through its menus and check push messages, the
 * blog lists and their paging, a blog post's media and files, and the screen for a menu type the
 * app does not know. Each test first calls homeWithGroups, which reaches the home and then stores
 * the user's push groups. rows waits until a fragment's list has laid out every row before its
 * text is read, so assertions never see a half-loaded list. tap and find walk the view tree to
 * click what a person would click.
 */
package com.elrerel.schoolpraatayundo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.schoolpraatayundo.adapters.CollectionPagerAdapter;
import com.elrerel.schoolpraatayundo.dataClasses.BlogBerichtMediaItem;
import com.elrerel.schoolpraatayundo.fragments.actieveSchool.blogBerichten.LeesVerder;
import com.elrerel.schoolpraatayundo.fragments.actieveSchool.blogBerichten.StartAlgemeen;
import com.elrerel.schoolpraatayundo.fragments.actieveSchool.blogBerichten.StartGecombineerd;
import com.elrerel.schoolpraatayundo.fragments.actieveSchool.blogBerichten.StartGroepen;
import com.elrerel.schoolpraatayundo.fragments.actieveSchool.pushBerichten.Start;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatModel;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

/** Push messages, vacancies, the blogs and menus of an unknown type, from the school's home. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class BlogAndMessagesTest {
	/**
	 * Text of the row that loads the next page; a blog list ends with it only while more posts can
	 * still be loaded.
	 */
	private static final String MEER = "Meer berichten laden";

	@Test
	public void pushMessagesShowOnlyTheUsersGroups() throws Exception {
		SchoolActivity school = homeWithGroups("11");
		// Waiting for a message that must appear keeps the assertFalse below from passing just
		// because the list had not loaded yet.
		String shown = rows(AppRun.openMenu(school, "Berichten", Start.class), "Morgen is de school om 12.00 uur uit.");
		assertTrue(shown, shown.contains("Vergeet de gymspullen niet.") && shown.contains("De schoolreis gaat door!"));
		assertFalse(shown, shown.contains("Groep 7: informatieavond kamp vanavond."));
	}

	@Test
	public void refreshedPushMessagesKeepToTheUsersGroups() throws Exception {
		SchoolActivity school = homeWithGroups("13");
		Fragment berichten = AppRun.openMenu(school, "Berichten", Start.class);
		// The first load must finish before messages are added, so the next wait can only be met
		// by the refreshed list.
		rows(berichten, "Groep 7: informatieavond kamp vanavond.");
		// Two new messages for school 172, one for group "12" and one for "13"; with "13" chosen
		// only the second may show.
		AppRun.server().addPushBericht(172, "Groep 3: luizencontrole.", "12");
		AppRun.server().addPushBericht(172, "Groep 7: vertrek om 9 uur.", "13");
		// another school's messages are kept apart: this school's answer does not reach them
		Factory.getPushBerichtenHandlerInstance(173).haalPushBerichtenOp();
		// The refresh goes through the options menu by its title, as a tap on "Vernieuwen" would.
		RoboMenuItem vernieuwen = new RoboMenuItem();
		vernieuwen.setTitle("Vernieuwen");
		school.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, vernieuwen);
		String shown = rows(berichten, "Groep 7: vertrek om 9 uur.");
		// Neither another group's new message nor a group "11" message from the first load may
		// survive the refresh.
		assertFalse(shown, shown.contains("Groep 3: luizencontrole.") || shown.contains("Vergeet de gymspullen niet."));
		assertEquals(0, Factory.getPushBerichtenHandlerInstance(173).getNumberOfObject());
	}

	@Test
	public void vacaturesShowsItsScreen() throws Exception {
		Fragment vacatures = AppRun.openMenu(homeWithGroups(""), "Vacatures", com.elrerel.schoolpraatayundo.fragments.actieveSchool.vacature.Start.class);
		// texts ends each text with a newline, as the rows expectations show, so trim leaves just
		// the screen's one text.
		assertEquals("placeholder: Vacatures", AppRun.texts(vacatures.getView()).trim());
	}

	@Test
	public void blogsShowThePostsOfTheirGroupsAndLoadMore() throws Exception {
		SchoolActivity school = homeWithGroups("11");
		Fragment blog = AppRun.openMenu(school, "Blog", StartGecombineerd.class);
		// The first page holds the school post, the group post with its group line, and then the
		// load-more row.
		assertEquals("Welkom op ons blog\nGroep 1-2 in het bos\nGroep 1-2\n" + MEER + "\n", rows(blog, MEER));
		tap(blog.getView(), MEER);
		// The second page is appended below the first, and the load-more row is still last because
		// more posts remain.
		assertTrue(rows(blog, "Samen bouwen").contains("Oudergesprekken\nSamen bouwen\nGroep 1-2, Groep 8\n" + MEER));
		tap(blog.getView(), MEER);
		String shown = rows(blog, "Voorjaarsvakantie");
		// After the third page the load-more row is gone, and posts of groups the user did not
		// choose never appeared.
		assertFalse(shown, shown.contains(MEER) || shown.contains("Groep 3 leest voor") || shown.contains("Groep 7 op kamp") || shown.contains("musical"));

		// The group blog lists only group posts, each followed by its groups, and the school blog
		// below lists only school posts.
		shown = rows(AppRun.openMenu(school, "Groepsblog", StartGroepen.class), "Samen bouwen");
		assertEquals("Groep 1-2 in het bos\nGroep 1-2\nSamen bouwen\nGroep 1-2, Groep 8\n", shown);
		shown = rows(AppRun.openMenu(school, "Schoolblog", StartAlgemeen.class), "Voorjaarsvakantie");
		assertEquals("Welkom op ons blog\nOudergesprekken\nVoorjaarsvakantie\n", shown);
	}

	@Test
	public void blogsWithoutChosenGroupsShowNoGroupPosts() throws Exception {
		SchoolActivity school = homeWithGroups("");
		String shown = rows(AppRun.openMenu(school, "Blog", StartGecombineerd.class), "Welkom op ons blog");
		assertFalse(shown, shown.contains("Groep 1-2 in het bos"));
		// With null, rows waits only for the layout; removing the load-more row lets the test pass
		// whether or not it is shown.
		assertEquals("", rows(AppRun.openMenu(school, "Groepsblog", StartGroepen.class), null).replace(MEER + "\n", ""));
	}

	@Test
	public void blogPostOpensItsMediaAndFiles() throws Exception {
		SchoolActivity school = homeWithGroups("11");
		Fragment blog = AppRun.openMenu(school, "Blog", StartGecombineerd.class);
		rows(blog, "Welkom op ons blog");
		AppRun.tapRow(blog.getView().findViewById(R.id.fragmentActieveSchoolStandaardListView), "Welkom op ons blog");
		View post = AppRun.fragment(school, LeesVerder.class).getView();
		// Media item 601 of post 508; the viewer is opened only once its image is stored for the
		// app.
		BlogBerichtMediaItem foto = (BlogBerichtMediaItem) Factory.getBlogBerichtMediaItemHandler(508).getObjectByID(601);
		AppRun.waitFor("photo stored", () -> foto != null && foto.getAfbeeldingApp() != null && !foto.getAfbeeldingApp().isEmpty());
		AppRun.waitFor("files", () -> AppRun.texts(post).contains("Plattegrond.png"));
		assertTrue(AppRun.texts(post), AppRun.texts(post).startsWith("2\nWelkom op ons blog\n"));

		ViewGroup media = post.findViewById(R.id.BlogMediaItemsContainer);
		AppRun.waitFor("media", () -> find(media, v -> v.getId() == R.id.blogBerichtMediaItemAfbeelding) != null);
		((View) find(media, v -> v.getId() == R.id.blogBerichtMediaItemAfbeelding).getParent()).performClick();
		ActivityController<ActieveSchoolMediaItemDetailsActivity> viewer = AppRun.next(school, ActieveSchoolMediaItemDetailsActivity.class);
		View viewerScherm = viewer.get().getWindow().getDecorView();
		// The viewer shows its position as "1 / 2", so the post has two media items.
		AppRun.waitFor("1 / 2", () -> AppRun.texts(viewerScherm).contains("1 / 2"));

		tap(post, "Nieuwsbrief maart.pdf");
		Intent[] open = new Intent[1];
		// A lambda can only assign to an effectively final local, so the array holds the intent
		// that getNextStartedActivity hands out once.
		AppRun.waitFor("file opened", () -> (open[0] = shadowOf(school).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, open[0].getAction());
		assertEquals("application/pdf", open[0].getType());
		// Without the read grant the app that opens the file could not read its content URI.
		assertTrue((open[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// Reading through a content resolver, as a receiving app does, checks the bytes, display
		// name and size the URI serves.
		ContentResolver anderApp = RuntimeEnvironment.getApplication().getContentResolver();
		try (InputStream in = anderApp.openInputStream(open[0].getData());
				Cursor info = anderApp.query(open[0].getData(), null, null, null, null)) {
			assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/files/nieuwsbrief.pdf")), in.readAllBytes());
			assertTrue(info.moveToFirst());
			assertEquals("Nieuwsbrief maart.pdf", info.getString(info.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
			assertEquals(598, info.getLong(info.getColumnIndex(OpenableColumns.SIZE)));
		}
	}

	@Test
	public void unknownMenuTypeStaysHiddenAndLoadsNotAvailable() throws Exception {
		SchoolActivity school = homeWithGroups("");
		ListView drawer = school.findViewById(R.id.drawerMenuLinksMenuItemsLijst);
		PagerAdapter pages = ((ViewPager) school.findViewById(R.id.drawerCenterPager)).getAdapter();
		// The menu named "Fotoboek" appears neither in the drawer nor among the pager's pages.
		for (int i = 0; i < drawer.getCount(); i++) {
			assertNotEquals("Fotoboek", ((com.elrerel.schoolpraatayundo.dataClasses.Menu) drawer.getItemAtPosition(i)).getNaam());
		}
		for (int i = 0; i < pages.getCount(); i++) {
			assertNotEquals("Fotoboek", pages.getPageTitle(i));
		}

		// the page that the home would make for it
		BaseObject fotoboek = Factory.getMenuHandlerInstance(172).getObjectByID(25);
		// An adapter holding only that menu; its first item is the fragment the home would show
		// for it.
		CollectionPagerAdapter pagina = new CollectionPagerAdapter(school.getSupportFragmentManager());
		pagina.setMenus(List.of(fotoboek));
		school.getSupportFragmentManager().beginTransaction().add(android.R.id.content, pagina.getItem(0)).commit();
		Fragment nietBeschikbaar = AppRun.fragment(school, com.elrerel.schoolpraatayundo.fragments.actieveSchool.nietBeschikbaar.Start.class);
		assertEquals("Dit onderdeel is nog niet beschikbaar in de app.", AppRun.texts(nietBeschikbaar.getView()).trim());
	}

	/** From the launcher to the school's home, with the push groups the user chose stored as the app stores them. */
	private static SchoolActivity homeWithGroups(String groepen) throws Exception {
		SchoolActivity school = AppRun.home().get();
		// The key is built from the school ID read after the home is open; apply updates the
		// in-memory preferences at once, so the screens opened next see the groups.
		SchoolPraatModel.getSharedPreferences().edit().putString("pushgroepen_" + SchoolPraatModel.getSchoolID(), groepen).apply();
		return school;
	}

	/** The texts of the rows of the fragment's list once it shows all of them, and the given one (if any) among them. */
	private static String rows(Fragment fragment, String text) {
		ListView list = fragment.getView().findViewById(R.id.fragmentActieveSchoolStandaardListView);
		// Rows count as shown only when the adapter is set, no layout is pending and every adapter
		// item has a child view; the tall screen in the class's Config lets all rows be laid out.
		// A given text must end a row, since it is matched with a newline after it.
		AppRun.waitFor("rows " + text, () -> list.getAdapter() != null && !list.isLayoutRequested()
				&& list.getChildCount() == list.getAdapter().getCount() && (text == null || AppRun.texts(list).contains(text + "\n")));
		return AppRun.texts(list);
	}

	/** Taps the element that shows the text, as a person does. */
	private static void tap(View root, String text) {
		// Precondition: the text must be shown exactly in some TextView, or view is null and the
		// loop throws.
		View view = find(root, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
		// Climbs to the nearest ancestor with a click listener, so at least one ancestor must have
		// one.
		while (!view.hasOnClickListeners()) {
			view = (View) view.getParent();
		}
		view.performClick();
	}

	/**
	 * Depth-first, parent before children, returning the first view that matches, or null if none
	 * does.
	 */
	private static View find(View view, Predicate<View> what) {
		if (what.test(view)) {
			return view;
		}
		// A view that is not a ViewGroup has no children, so the loop ends at once for it.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), what);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
