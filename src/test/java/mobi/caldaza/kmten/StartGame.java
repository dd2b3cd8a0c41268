/*
 * Prints rather than asserts, so it passes whatever the outcome: whether init is done, what Unity
 * heard, and the login page's last loaded URL, or none when openedPage gives null.
 */
package mobi.caldaza.kmten;

import static org.robolectric.Shadows.shadowOf;

import com.caldaza.gui.CaldaZaActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: the game's activity under Robolectric with the stand-in servers; once the SDK's init
 * is done, Unity's first call, MobLogin(). Prints the init's outcome, what Unity hears and the
 * URL that the login page loaded.
 */
public class StartGame extends GameHost {

	@Test
	public void start() throws Exception {
		System.out.println("Game platform stand-in: https://" + platform.getDomain() + "/plf");
		System.out.println("Ad server stand-in: " + adServer.getBaseUrl());
		MainActivity activity = startGame();
		System.out.println("SDK init done: " + isInitDone());

		activity.MobLogin();
		idle();
		ActivityController<CaldaZaActivity> page = openedPage(activity);
		// page is null when no login page opened, for example after a failed init, and the check
		// keeps the print from throwing.
		System.out.println("Login page loaded: "
				+ (page == null ? "none" : shadowOf(webView(page.get())).getLastLoadedUrl()));
		System.out.println("Unity heard: " + unityHeard());
	}
}
