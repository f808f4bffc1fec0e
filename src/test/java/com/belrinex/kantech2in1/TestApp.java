package com.belrinex.kantech2in1;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belrinex.kantech2in1.login.GestureActivity;
import com.belrinex.kantech2in1.login.LoginActivity;
import com.belrinex.kantech2in1.utils.DBAdapter;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests: starts the stand-in server, runs the app's AsyncTasks at once, and walks the
 * app's own screens from the launcher the way a user does.
 */
public final class TestApp {

	public static final String USER = "admin";
	public static final String PASSWORD = "admin123";
	public static final int[] PATTERN = { 0, 1, 2, 5 };
	private static final int[] BALLS = { R.id.iv_gest_0, R.id.iv_gest_1, R.id.iv_gest_2, R.id.iv_gest_3,
			R.id.iv_gest_4, R.id.iv_gest_5, R.id.iv_gest_6, R.id.iv_gest_7, R.id.iv_gest_8 };

	public static StandInServer server;

	private TestApp() {
	}

	/** A fresh app (its process-wide state cleared) and a seeded stand-in on a free port. */
	public static StandInServer start() throws Exception {
		// These StaticDatas fields are static, so they outlive a test in the same process.
		// Clearing them keeps a session key, user or demo flag from one test out of the next.
		StaticDatas.SessionKey = null;
		StaticDatas.CardRight = null;
		StaticDatas.isDemoMode = false;
		StaticDatas.useHttps = false;
		StaticDatas.extendableSchedule = false;
		StaticDatas.isSecondLogin = false;
		StaticDatas.arrEvents = null;
		StaticDatas.curUser = null;
		StaticDatas.curServer = null;
		StaticDatas.cardinfoTitles = null;
		StaticDatas.isTabletDevice = false;
		// DBAdapter keeps its instance in the private static field "adapter". It is set back to
		// null by reflection so that no instance from an earlier test remains.
		Field adapter = DBAdapter.class.getDeclaredField("adapter");
		adapter.setAccessible(true);
		adapter.set(null, null);
		// With Runnable::run as executor, an AsyncTask's background part runs at once on the
		// calling thread. What it hands back to the main thread is then run by idle().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Port 0 lets the system pick any free port. getPort() gives the real one, which fill()
		// types into the login form.
		server = StandInServer.start(0);
		return server;
	}

	/** The same, with the stand-in serving https on the given port (0 = any free one) with the build's key. */
	public static StandInServer startHttps(int port) throws Exception {
		// Only the reset done by start() is wanted here. The http server it opened is stopped
		// before the https one takes its place.
		start();
		stop();
		// A missing trustStorePassword property fails here with a NullPointerException on
		// toCharArray().
		server = StandInServer.startHttps(port, System.getProperty("javax.net.ssl.trustStore"),
				System.getProperty("javax.net.ssl.trustStorePassword").toCharArray());
		return server;
	}

	public static void stop() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	/**
	 * Stops the stand-in and answers every request on its port with the reply's first item as it
	 * is at the time: a status, then the body if any, e.g. "500" or "200<SmartLinkResult>".
	 */
	public static HttpServer answerWith(final String[] reply) throws IOException {
		// The port is read before stop() clears server. The new server binds that same port, so a
		// login form already filled with it reaches it. After this call server is null, so sent(),
		// fill() and state() throw.
		int port = server.getPort();
		stop();
		HttpServer answering = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		answering.createContext("/", ex -> {
			// reply[0] is read again on every request, so a test can change that element between
			// requests. For example, "200<SmartLinkResult>" gives status 200 and body
			// "<SmartLinkResult>", and "500" gives 500 with no body.
			byte[] body = reply[0].substring(3).getBytes("UTF-8");
			// For HttpServer, a length of -1 means no body at all, while 0 would mean a chunked
			// body of any length.
			ex.sendResponseHeaders(Integer.parseInt(reply[0].substring(0, 3)), body.length == 0 ? -1 : body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		answering.start();
		return answering;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the manifest's launcher activity. */
	public static GestureActivity launch() {
		// The intent is the one for the manifest's launcher, and it is built as a GestureActivity.
		// This holds only while GestureActivity is that launcher.
		Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
		GestureActivity activity = Robolectric.buildActivity(GestureActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	/** Builds the next activity of the given type that the given one started. */
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent;
		do {
			// Each pass takes one intent off the started-activity queue. Started activities of
			// other types before the wanted one are dropped, so a later next() cannot find them.
			// The assertion fails once the queue is empty.
			intent = shadowOf(from).getNextStartedActivity();
			assertNotNull("no " + type.getSimpleName() + " was started", intent);
		} while (!intent.getComponent().getClassName().equals(type.getName()));
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	/** Draws the pattern through the given balls on the gesture screen, then confirms it. */
	public static void drawAndConfirm(Activity activity, int... balls) {
		View view = activity.findViewById(R.id.custom_view);
		// Every event of the stroke carries this one time. A ball's centre comes from
		// getLeft/getRight/getTop/getBottom, which are relative to the ball's parent.
		long time = SystemClock.uptimeMillis();
		for (int i = 0; i < balls.length; i++) {
			// Each entry of balls is an index 0..8 into BALLS. PATTERN {0, 1, 2, 5} touches
			// iv_gest_0, 1, 2 and 5, and anything outside 0..8 throws
			// ArrayIndexOutOfBoundsException.
			View ball = activity.findViewById(BALLS[balls[i]]);
			float x = (ball.getLeft() + ball.getRight()) / 2f;
			float y = (ball.getTop() + ball.getBottom()) / 2f;
			// The first ball starts the stroke with ACTION_DOWN and the rest extend it with
			// ACTION_MOVE.
			view.dispatchTouchEvent(MotionEvent.obtain(time, time, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
		}
		// ACTION_UP ends the stroke before the confirm button is pressed.
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 0, 0, 0));
		click(activity, R.id.btn_gest_confirm);
	}

	public static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The message of the alert on screen, which is then closed with its first button. */
	public static String alert() {
		// Only the latest alert is read. The message is taken before the click closes the alert,
		// and reset() keeps the next call from finding this alert again.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no alert", dialog);
		String message = shadowOf(dialog).getMessage().toString();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		ShadowAlertDialog.reset();
		return message;
	}

	/** Whether an alert with that message was shown. */
	public static boolean alerted(int message) {
		// The shown-dialogs list is kept until it is reset, so alerts that were already closed
		// also count.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// String.valueOf turns a null message into "null" rather than throwing.
			if (d instanceof AlertDialog && string(message).equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
				return true;
			}
		}
		return false;
	}

	public static String string(int id) {
		return context().getString(id);
	}

	/** The first start: a new gesture drawn twice, then the login screen. */
	public static LoginActivity firstStart() {
		GestureActivity gesture = launch();
		drawAndConfirm(gesture, PATTERN);
		drawAndConfirm(gesture, PATTERN);
		return next(gesture, LoginActivity.class);
	}

	/** Fills the login form for the stand-in. */
	public static void fill(LoginActivity login, String user, String password) {
		type(login, R.id.et_servername, "Stand-in");
		type(login, R.id.et_serverurl, "127.0.0.1");
		// The port is read from server at call time, so this throws after answerWith() or stop().
		type(login, R.id.et_port, String.valueOf(server.getPort()));
		type(login, R.id.et_username, user);
		type(login, R.id.et_password, password);
	}

	/** Fills the login form for the stand-in and presses login. */
	public static void login(LoginActivity login, String user, String password) {
		fill(login, user, password);
		click(login, R.id.btn_login);
	}

	/** From the launcher to the phone main screen, logged in as the given user. */
	public static MainTabsActivity loginPhone(String user, String password) {
		LoginActivity login = firstStart();
		login(login, user, password);
		return next(login, MainTabsActivity.class);
	}

	public static MainTabsActivity loginPhone() {
		return loginPhone(USER, PASSWORD);
	}

	/** The number of requests the stand-in got whose line starts with the given text. */
	public static int sent(String start) {
		int count = 0;
		// The match is by prefix, so "POST" counts every post, while "POST /smartservice/Cards/1?"
		// counts only the posts for card 1.
		for (String line : server.requests()) {
			if (line.startsWith(start)) {
				count++;
			}
		}
		return count;
	}

	static void assertAlert(int expected) {
		assertEquals(string(expected), alert());
	}
}
