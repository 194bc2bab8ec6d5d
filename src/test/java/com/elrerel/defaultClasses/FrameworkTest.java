package com.elrerel.defaultClasses;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elrerel.callCollector.CallCollector;
import com.elrerel.listeners.HandlerListener;
import com.elrerel.schoolpraatayundo.SchoolActivity;
import com.elrerel.schoolpraatayundo.dataClasses.Agenda;
import com.elrerel.schoolpraatayundo.handlers.AgendaHandler;
import com.elrerel.schoolpraatayundo.handlers.TeamHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules every job rests on: merging server answers into handlers, and the call collector's batches. */
@RunWith(RobolectricTestRunner.class)
public class FrameworkTest {
	/**
	 * Synchronized because results may arrive from background threads while waitFor reads.
	 */
	private final List<String> results = Collections.synchronizedList(new ArrayList<>());
	private final HandlerListener listener = new HandlerListener() {
		@Override
		public void onActionCompleted(String action, String status, boolean success, Object data) {
			results.add(action + ":" + success);
		}

		@Override
		public void noInternetConnection(String action) {
			results.add(action + ":geen verbinding");
		}
	};

	/**
	 * Each request body, URL-decoded, to check the fields that were sent.
	 */
	private final List<String> posts = Collections.synchronizedList(new ArrayList<>());
	/**
	 * The same answer for every request; set before triggering a call.
	 */
	private volatile String answer;
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		BaseModel.setActivity(Robolectric.buildActivity(SchoolActivity.class).get());
		// Port 0 lets the system pick a free port.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			posts.add(URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), UTF_8), "UTF-8"));
			byte[] body = answer.getBytes(UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// Set before any call, since every call, upload and download posts to this address.
		DefaultValues.BASE_URL_CALL_COLLECTOR = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void handlerMergesAnswersByEpochAndValideidsAndKeepsThemInTheDatabase() throws Exception {
		AgendaHandler agenda = new AgendaHandler(172);
		agenda.setHandlerListener(listener);
		// A status per action under notificationsOrErrors, and the action's data under its own
		// key.
		answer = "{notificationsOrErrors:{'4':'ok'}, '4':{kindid:172, valideids:[1,2], agendaitems:["
				+ "{veldid:1, kindid:172, epoch:100, titel:'Ouderavond'}, {veldid:2, kindid:172, epoch:100, titel:'Sportdag'}]}}";
		agenda.haalAgendaOp();
		waitFor(() -> results.contains("4:true"));
		assertEquals(2, agenda.getNumberOfObject());
		// The first request sends epoch 0.
		assertTrue(posts.get(0), posts.get(0).contains("epochAgenda=0"));

		// An answer for another school is not this handler's.
		CallCollector.notifyOnActionResponse("4", "ok", new JSONObject("{kindid:99, valideids:[], agendaitems:[]}"));
		// A newer version of item 2, and item 1 no longer exists.
		results.clear();
		answer = "{notificationsOrErrors:{'4':'ok'}, '4':{kindid:172, valideids:[2], agendaitems:["
				+ "{veldid:2, kindid:172, epoch:200, titel:'Sportdag verzet'}]}}";
		agenda.haalAgendaOp();
		waitFor(() -> results.contains("4:true"));
		assertEquals(Arrays.asList("4:true"), results);
		// The second request sends the highest epoch seen so far, 100.
		assertTrue(posts.get(1), posts.get(1).contains("epochAgenda=100"));
		// Item 1 is gone because valideids lists only 2.
		assertNull(agenda.getObjectByID(1));
		assertEquals("Sportdag verzet", ((Agenda) agenda.getObjectByID(2)).getTitel());
		assertEquals(200, agenda.getHighestEpoch());

		// Storage may lag behind, so wait until a fresh handler loads epoch 200 from the database.
		waitFor(() -> new AgendaHandler(172).getHighestEpoch() == 200);
		AgendaHandler geladen = new AgendaHandler(172);
		assertEquals(1, geladen.getNumberOfObject());
		assertEquals("Sportdag verzet", ((Agenda) geladen.getObjectByID(2)).getTitel());
	}

	@Test
	public void callCollectorSendsActionsInOnePostAndDispatchesEachAnswer() throws Exception {
		answer = "{notificationsOrErrors:{'4':'ok','8':'nok'}, '4':{kindid:172, valideids:[], agendaitems:[]}, '8':{kindid:172}}";
		AgendaHandler agenda = new AgendaHandler(172);
		TeamHandler team = new TeamHandler(172);
		agenda.setHandlerListener(listener);
		team.setHandlerListener(listener);
		agenda.haalAgendaOp();
		team.haalTeamOp();
		waitFor(() -> results.size() == 2);
		// Both actions went out in one POST, in either order.
		assertEquals(1, posts.size());
		assertTrue(posts.get(0), posts.get(0).matches("(.*&)?actions=(4,8|8,4)(&.*)?"));
		assertTrue(results.containsAll(Arrays.asList("4:true", "8:false")));

		// The app closes while a delayed call waits; back in the app, a new call still goes out.
		results.clear();
		// This call is pending when onAppClose runs; after onAppActive the next call must still go
		// out.
		agenda.haalAgendaOp();
		CallCollector.onAppClose();
		CallCollector.onAppActive();
		agenda.haalAgendaOp();
		waitFor(() -> results.contains("4:true"));

		// With the server stopped the call can't connect and reports no connection.
		server.stop(0);
		results.clear();
		agenda.haalAgendaOp();
		waitFor(() -> results.contains("4:geen verbinding"));
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 30 s limit; each round advances the main looper by 200 ms so posted and delayed work on
		// it runs.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			Thread.sleep(20);
		}
	}
}
