/*
 * Base of every test here. A custom runner keeps the app's Apache HTTP classes; @Before starts
 * PlatformServer and AdServer, points the SDK's system properties at them and resets the SDK's
 * statics; helpers then start activities and run the looper. waitUntil is the one pump: each pass
 * idles the main looper and runs the services the app started, so idle, startGame and the
 * subclasses' waits all go through it. Page activities are built from the intents activities
 * started, and the page's JavaScript is played by calling the JsHandler registered on its WebView.
 */
package mobi.caldaza.kmten;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import android.support.v4.content.LocalBroadcastManager;

import com.caldaza.CaldaZaSDK;
import com.caldaza.gui.CaldaZaActivity;
import com.caldaza.gui.CaldaZaWebFragment;
import com.caldaza.js.CmdLogin;
import com.caldaza.js.JsHandler;
import com.caldaza.utils.Utils;
import com.facebook.AccessToken;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import standin.AdServer;
import standin.PlatformServer;

/**
 * Plays Android's and Unity's part: starts the stand-in servers and points the settings at them,
 * starts the game's activity, runs the main looper, starts the activities and services the app
 * asks for, and plays the web page's JavaScript through the JsHandler the page was given. TLS is
 * the JDK's, which trusts the platform stand-in's certificate.
 */
@RunWith(GameHost.Host.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class GameHost {
	/**
	 * Set before each test by startServers; subclasses use platform to change what the server
	 * answers.
	 */
	protected PlatformServer platform;
	protected AdServer adServer;
	/**
	 * The game activity's controller, kept so tests can pause, resume or destroy it.
	 */
	protected ActivityController<MainActivity> game;

	/**
	 * Robolectric, with the app's Apache HTTP client whole: Android's framework holds a few older
	 * classes of it (SSLSocketFactory among them) that would stand in for the client's own.
	 */
	public static class Host extends RobolectricTestRunner {
		public Host(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			// doNotAcquirePackage leaves org.apache.http classes out of Robolectric's
			// instrumentation, so the app's own versions are loaded rather than the framework's
			// older ones.
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
					.doNotAcquirePackage("org.apache.http.").build();
		}
	}

	@Before
	public void startServers() throws Exception {
		platform = PlatformServer.start();
		adServer = AdServer.start();
		// The properties are set before the game starts, so the SDK's settings point at these
		// servers.
		System.setProperty("caldaza.domain", platform.getDomain());
		System.setProperty("caldaza.ads.domain", adServer.getBaseUrl());
		// Both servers are reset after start, so each test begins from their default answers.
		platform.reset();
		adServer.reset();
		newProcess();
	}

	/**
	 * The SDK's statics live as long as the process: each test starts as a new process would.
	 */
	protected static void newProcess() throws Exception {
		// Clearing INSTANCE and isInitDone makes startGame wait for a full init again; the other
		// fields are cleared so nothing from the last test carries over.
		setStatic(CaldaZaSDK.class, "INSTANCE", null);
		setStatic(CaldaZaSDK.class, "isInitDone", false);
		setStatic(Class.forName("com.caldaza.CaldaZaHelper"), "floatButton", null);
		setStatic(Utils.class, "GAME_INFO", null);
		setStatic(LocalBroadcastManager.class, "mInstance", null);
		setStatic(CmdLogin.class, "INSTANCE", null);
		// The current access token is process-wide as well and is cleared the same way.
		AccessToken.setCurrentAccessToken(null);
	}

	private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field field = cls.getDeclaredField(name);
		// setAccessible allows private statics to be written; a missing field throws
		// NoSuchFieldException and fails the test.
		field.setAccessible(true);
		field.set(null, value);
	}

	/**
	 * Starts the game as Android does and waits until the SDK's init is done.
	 */
	protected MainActivity startGame() {
		// The latest alert dialog is noted, so an alert shown during init also ends the wait
		// instead of running out the 5 seconds.
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		game = Robolectric.buildActivity(MainActivity.class).setup();
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// Either init finished or a new alert appeared; after 5 seconds the wait returns
				// anyway and the test goes on with whatever state there is.
				return isInitDone() || ShadowAlertDialog.getLatestAlertDialog() != before;
			}
		}, 5000);
		return game.get();
	}

	protected static boolean isInitDone() throws Exception {
		Field field = CaldaZaSDK.class.getDeclaredField("isInitDone");
		field.setAccessible(true);
		return (Boolean) field.get(null);
	}

	/**
	 * Runs the main looper and the services the app started until the condition holds.
	 */
	protected static void waitUntil(Callable<Boolean> condition, long timeoutMillis) {
		// The deadline is wall-clock time and the loop sleeps 20 ms between passes, so work on
		// other threads gets real time to finish.
		long end = System.currentTimeMillis() + timeoutMillis;
		try {
			while (true) {
				shadowOf(Looper.getMainLooper()).idle();
				runStartedServices();
				// The timeout ends the wait without failing; callers that need the condition
				// assert it themselves.
				if (condition.call() || System.currentTimeMillis() > end) {
					return;
				}
				Thread.sleep(20);
			}
		} catch (Exception e) {
			// Checked exceptions from the condition or the sleep are rethrown unchecked, so
			// callers need no throws clause for them.
			throw new IllegalStateException(e);
		}
	}

	protected static void idle() {
		// The condition never holds, so idle always pumps for the full 300 ms.
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return false;
			}
		}, 300);
	}

	private static void runStartedServices() {
		Intent intent;
		// Robolectric only records started services; GCMIntentService intents are run here by
		// building the service and calling handleIntent, and any other service's intent is
		// dropped.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (GCMIntentService.class.getName().equals(intent.getComponent().getClassName())) {
				Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
			}
		}
	}

	/**
	 * What Unity heard, each as "App.method message".
	 */
	protected static List<String> unityHeard() {
		return logged("Unity");
	}

	/**
	 * The messages logged under the tag, as the stand-ins log what they are given.
	 */
	protected static List<String> logged(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	/**
	 * Starts the page activity the given activity asked for, as Android does.
	 */
	protected static ActivityController<CaldaZaActivity> openedPage(Activity from) {
		// The next started intent is consumed even when it is not for a page, so a later call sees
		// the intent after it.
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !CaldaZaActivity.class.getName().equals(intent.getComponent().getClassName())) {
			return null;
		}
		return Robolectric.buildActivity(CaldaZaActivity.class, intent).setup();
	}

	/**
	 * The window the app added that holds the view with that id; null when there is none.
	 */
	protected static View window(int id) {
		ShadowWindowManagerImpl windows = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
		for (View root : windows.getViews()) {
			if (root.findViewById(id) != null) {
				return root;
			}
		}
		return null;
	}

	protected static WebView webView(Activity page) {
		return (WebView) page.findViewById(com.caldaza.R.id.webview);
	}

	/**
	 * The page's JavaScript: calls the command on the JsHandler that the page was given.
	 */
	protected static void pageSays(Activity page, String command, String params) {
		// The handler is the object the page was given under JS_INTERFACE; calling
		// mobAppSDKexecute on it is what the page's script would do, and idle lets the command's
		// work run.
		JsHandler handler = (JsHandler) shadowOf(webView(page)).getJavascriptInterface(CaldaZaWebFragment.JS_INTERFACE);
		handler.mobAppSDKexecute(command, params);
		idle();
	}

	/**
	 * The params the server put in the page it answered for the command.
	 */
	protected static String paramsInPage(Activity page, String command) {
		String html = shadowOf(webView(page)).getLastLoadDataWithBaseURL().data;
		// The JSON is taken from the script element whose id is the command, in the last HTML
		// loaded with loadDataWithBaseURL; the non-greedy match stops at the first </script>.
		Matcher m = Pattern.compile("<script id=\"" + command + "\" type=\"application/json\">(.*?)</script>").matcher(html);
		return m.find() ? m.group(1) : null;
	}
}
