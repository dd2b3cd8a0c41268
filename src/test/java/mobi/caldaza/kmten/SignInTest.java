/*
 * Drives each sign-in path the login page offers (Facebook, Google Play and Google account), a
 * guest upgrading with Facebook, and logout. Each test checks what reaches Unity and the server's
 * account record. A test plays a page command with pageSays, takes the screen the page started for
 * a result with startedScreen, and answers as the person would. It then returns that answer with
 * handBack and waits in pageLogsIn for the server's reply before playing mobLoginSuccess. The
 * order matters: startedScreen consumes the next started intent, and handBack needs the screen to
 * have set its result.
 */
package mobi.caldaza.kmten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.webkit.WebView;

import com.caldaza.gui.CaldaZaActivity;
import com.caldaza.utils.Utils;
import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.google.android.gms.common.AccountPickerActivity;
import com.google.android.gms.common.DefaultAccount;

import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class SignInTest extends GameHost {

	@Test
	public void facebookSignInReachesUnity() throws Exception {
		MainActivity activity = startGame();
		ActivityController<CaldaZaActivity> page = loginPage(activity);
		pageSays(page.get(), "mobLoginStartFb", "{}");
		FacebookActivity facebook = startedScreen(page.get(), FacebookActivity.class);
		facebook.signIn("alice");
		handBack(page.get(), facebook);
		String accountId = pageLogsIn(page.get());

		// A successful login closes the page, and Unity hears exactly one loginCallBack, carrying
		// the new account id.
		assertTrue(page.get().isFinishing());
		assertEquals("[App.U3D_loginCallBack {\"userId\":\"" + accountId + "\"}]", unityHeard().toString());
		// The server stores a Facebook user's name as fb_ followed by the id given to signIn, so
		// signIn("alice") gives fb_alice.
		assertEquals("fb_alice", platform.getAccount(accountId).getString("user_name"));
	}

	@Test
	public void aCancelledSignInClosesTheLoadingDialogAndLogsNobodyIn() throws Exception {
		MainActivity activity = startGame();
		ActivityController<CaldaZaActivity> page = loginPage(activity);
		pageSays(page.get(), "mobLoginStartFb", "{}");
		// loadingShows looks only at the latest dialog. The ProgressDialog must be showing while
		// the outside screen is open and must be gone once the cancel is handed back.
		assertTrue(loadingShows());
		FacebookActivity facebook = startedScreen(page.get(), FacebookActivity.class);
		facebook.cancel();
		handBack(page.get(), facebook);
		assertFalse(loadingShows());

		// The same page is used for a second try, which shows that a cancel leaves it working.
		pageSays(page.get(), "mobLoginGooglePlay", "{}");
		assertTrue(loadingShows());
		AccountPickerActivity picker = startedScreen(page.get(), AccountPickerActivity.class);
		picker.cancel();
		handBack(page.get(), picker);
		assertFalse(loadingShows());

		// Neither cancel may close the page, store a local login or call Unity.
		assertFalse(page.get().isFinishing());
		assertFalse(Utils.checkLoginLocal(activity));
		assertTrue(unityHeard().isEmpty());
	}

	@Test
	public void aGuestUpgradedWithFacebookKeepsTheDashboardOpenAndReloaded() throws Exception {
		MainActivity activity = startGame();
		String accountId = LoginTest.loginAsGuest(this, activity);
		activity.MobDashboard();
		idle();
		ActivityController<CaldaZaActivity> dashboard = openedPage(activity);
		WebView web = webView(dashboard.get());
		// Keeps the URL and the header map of the first load, to compare after the upgrade.
		String url = shadowOf(web).getLastLoadedUrl();
		Map<String, String> firstLoad = shadowOf(web).getLastAdditionalHttpHeaders();

		pageSays(dashboard.get(), "mobFacebookForUpdate", "{}");
		FacebookActivity facebook = startedScreen(dashboard.get(), FacebookActivity.class);
		facebook.signIn("bob");
		handBack(dashboard.get(), facebook);
		// The upgrade returns the same account id: the guest account gains a Facebook id instead
		// of being replaced by a new account.
		assertEquals(accountId, pageLogsIn(dashboard.get()));

		assertEquals("bob", platform.getAccount(accountId).getString("facebook_id"));
		assertFalse(dashboard.get().isFinishing());
		// The same URL with a different header map shows a reload of the dashboard rather than a
		// close. assertNotSame compares identity, so an equal map passed again as a new object
		// also passes.
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		assertNotSame(firstLoad, shadowOf(web).getLastAdditionalHttpHeaders());
	}

	@Test
	public void aCancelledUpgradeLeavesTheNextLoginAlone() throws Exception {
		MainActivity activity = startGame();
		String accountId = LoginTest.loginAsGuest(this, activity);
		activity.MobDashboard();
		idle();
		ActivityController<CaldaZaActivity> dashboard = openedPage(activity);
		pageSays(dashboard.get(), "mobFacebookForUpdate", "{}");
		FacebookActivity facebook = startedScreen(dashboard.get(), FacebookActivity.class);
		facebook.cancel();
		handBack(dashboard.get(), facebook);
		assertFalse(loadingShows());
		// A cancelled upgrade must not link any Facebook id to the guest account.
		assertFalse(platform.getAccount(accountId).has("facebook_id"));
		dashboard.get().onBackPressed();

		// The next guest login must still close its page as a first login does, so the cancel left
		// no state behind.
		activity.MobLogout();
		idle();
		ActivityController<CaldaZaActivity> page = loginPage(activity);
		pageSays(page.get(), "mobLoginGuest", "{}");
		pageLogsIn(page.get());
		assertTrue(page.get().isFinishing());
	}

	@Test
	public void googlePlaySignInReachesUnityWithTheChosenAccount() throws Exception {
		MainActivity activity = startGame();
		String accountId = signInWithGoogle(activity, "mobLoginGooglePlay", "ann@gmail.example");
		assertEquals("[App.U3D_loginCallBack {\"userId\":\"" + accountId + "\"}]", unityHeard().toString());
		assertEquals("ann@gmail.example", platform.getAccount(accountId).getString("user_name"));
	}

	@Test
	public void googleAccountSignInReachesUnityWithTheChosenAccount() throws Exception {
		MainActivity activity = startGame();
		// mobLoginStartGg takes the same account-chooser path as mobLoginGooglePlay, and the
		// chosen address becomes the user name.
		String accountId = signInWithGoogle(activity, "mobLoginStartGg", "cid@gmail.example");
		assertEquals("[App.U3D_loginCallBack {\"userId\":\"" + accountId + "\"}]", unityHeard().toString());
		assertEquals("cid@gmail.example", platform.getAccount(accountId).getString("user_name"));
	}

	@Test
	public void logoutSignsOutOfFacebookAndGoogle() throws Exception {
		MainActivity activity = startGame();
		ActivityController<CaldaZaActivity> page = loginPage(activity);
		pageSays(page.get(), "mobLoginStartFb", "{}");
		FacebookActivity facebook = startedScreen(page.get(), FacebookActivity.class);
		facebook.signIn("dee");
		handBack(page.get(), facebook);
		pageLogsIn(page.get());
		// Logout must clear Facebook's current token and, after a Google sign-in, the default
		// Google account.
		assertNotNull(AccessToken.getCurrentAccessToken());
		activity.MobLogout();
		idle();
		assertNull(AccessToken.getCurrentAccessToken());

		signInWithGoogle(activity, "mobLoginGooglePlay", "eve@gmail.example");
		activity.MobLogout();
		idle();
		assertNull(DefaultAccount.get(activity));
	}

	/**
	 * Opens the login page, has the person pick the account on Google's chooser, and plays the
	 * page's login; returns the account id.
	 */
	private String signInWithGoogle(MainActivity activity, String command, String account) throws Exception {
		ActivityController<CaldaZaActivity> page = loginPage(activity);
		pageSays(page.get(), command, "{}");
		AccountPickerActivity picker = startedScreen(page.get(), AccountPickerActivity.class);
		picker.chooseAccount(account);
		handBack(page.get(), picker);
		String accountId = pageLogsIn(page.get());
		assertTrue(page.get().isFinishing());
		return accountId;
	}

	/**
	 * Asks for the login page as Unity would, runs the main loop, and returns the page activity
	 * that openedPage finds.
	 */
	private static ActivityController<CaldaZaActivity> loginPage(MainActivity activity) {
		activity.MobLogin();
		idle();
		return openedPage(activity);
	}

	/**
	 * Starts the screen the page asked for, as Android does.
	 */
	private static <T extends Activity> T startedScreen(Activity page, Class<T> screen) {
		// getNextStartedActivityForResult takes the intent off the shadow's queue, so each call
		// sees the next screen started. The class-name check fails at once if the page started
		// another screen. setup() runs create, start and resume, so the screen's onCreate has run
		// before it is returned.
		ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
		assertEquals(screen.getName(), started.intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, started.intent).setup().get();
	}

	/**
	 * Hands the screen's answer back to the page that started it.
	 */
	private static void handBack(Activity page, Activity screen) {
		// Robolectric matches the screen's own intent against the page's started intents to find
		// the request code. idle() then runs whatever the page's onActivityResult queued.
		shadowOf(page).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(),
				shadowOf(screen).getResultIntent());
		idle();
	}

	/**
	 * Waits for the server's login reply in the page and plays its mobLoginSuccess; returns the
	 * account id.
	 */
	private static String pageLogsIn(final Activity page) throws Exception {
		// Both conditions must hold: the page has loaded content through loadDataWithBaseURL, and
		// mobLoginSuccess params are found in it. The 5000 limit is passed to waitUntil as is.
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(webView(page)).getLastLoadDataWithBaseURL() != null
						&& paramsInPage(page, "mobLoginSuccess") != null;
			}
		}, 5000);
		String params = paramsInPage(page, "mobLoginSuccess");
		pageSays(page, "mobLoginSuccess", params);
		// The params are JSON holding User.account_id. A missing key throws JSONException and
		// fails the test.
		return new JSONObject(params).getJSONObject("User").getString("account_id");
	}

	/**
	 * Only a ProgressDialog that is showing counts. Any other latest dialog, or none at all, reads
	 * as not loading.
	 */
	private static boolean loadingShows() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog instanceof ProgressDialog && dialog.isShowing();
	}
}
