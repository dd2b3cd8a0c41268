/*
 * Drives the dashboard from the game activity after a guest login, then acts on the page activity
 * it opens. It checks which web page each menu entry and tab loads, and plays the page's
 * JavaScript commands through pageSays to see what intents or dialogs they produce. Each test
 * starts its own game with startGame and logs in with LoginTest.loginAsGuest first, since the
 * dashboard is refused while logged out. Expected URLs are built from the platform server's
 * domain, so they follow whatever domain that server was started on.
 */
package mobi.caldaza.kmten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.caldaza.R;
import com.caldaza.gui.CaldaZaActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The dashboard (MobDashboard) and the commands of its pages. The pages' params are those of the
 * stand-in server's dashboard pages (platform.json).
 */
public class DashboardTest extends GameHost {

	@Test
	public void theDashboardOpensTheFirstEntrysPageWithTheServersMenuBeside() throws Exception {
		MainActivity activity = startGame();
		LoginTest.loginAsGuest(this, activity);
		activity.MobDashboard();
		idle();
		// openedPage takes the next intent the game started and builds the page activity from it;
		// it returns null when that intent was not for CaldaZaActivity, hence the assertNotNull.
		ActivityController<CaldaZaActivity> page = openedPage(activity);
		assertNotNull(page);
		// The page opens on the first menu entry, News: its URL is loaded, its name is the title,
		// and the tab strip stays GONE, unlike Community below, which shows two tabs.
		assertEquals(dashboardUrl("news"), shadowOf(webView(page.get())).getLastLoadedUrl());
		assertEquals("News", ((TextView) page.get().findViewById(R.id.txt_title)).getText().toString());
		assertEquals(View.GONE, page.get().findViewById(R.id.pager_title_strip).getVisibility());

		// The menu button opens the drawer; its adapter holds one item per dashboard entry the
		// server sent, in the server's order.
		page.get().findViewById(R.id.btn_menu).performClick();
		ListView menu = (ListView) page.get().findViewById(R.id.left_drawer_lv);
		assertTrue(menu.isShown());
		assertEquals(3, menu.getAdapter().getCount());
		assertEquals("News", menu.getAdapter().getItem(0));
		assertEquals("Community", menu.getAdapter().getItem(1));
		assertEquals("Events", menu.getAdapter().getItem(2));

		// Choosing Community closes the drawer and shows the tab strip with one tab per page of
		// that entry; the first tab's URL is the one loaded.
		shadowOf(menu).performItemClick(1);
		idle();
		assertFalse(menu.isShown());
		ViewGroup tabs = (ViewGroup) page.get().findViewById(R.id.pager_title_strip);
		assertEquals(View.VISIBLE, tabs.getVisibility());
		assertEquals(2, tabs.getChildCount());
		assertEquals("Fan page", ((TextView) tabs.getChildAt(0)).getText().toString());
		assertEquals("Support", ((TextView) tabs.getChildAt(1)).getText().toString());
		// shownWebView is used rather than webView because each tab has its own WebView under
		// layout_content, and findViewById could return a hidden tab's one.
		assertEquals(dashboardUrl("community"), shadowOf(shownWebView(page.get())).getLastLoadedUrl());

		// Clicking the second tab changes both the title and the visible WebView to that tab.
		tabs.getChildAt(1).performClick();
		assertEquals("Support", ((TextView) page.get().findViewById(R.id.txt_title)).getText().toString());
		assertEquals(dashboardUrl("support"), shadowOf(shownWebView(page.get())).getLastLoadedUrl());
	}

	@Test
	public void theDashboardIsRefusedLoggedOutOrWhenTheServerDisabledIt() throws Exception {
		MainActivity activity = startGame();
		LoginTest.loginAsGuest(this, activity);
		// Logging out first means the refusal comes from the login check; idle lets the logout's
		// work on the main looper finish.
		activity.MobLogout();
		idle();
		activity.MobDashboard();
		idle();
		assertEquals("You must login first", ShadowToast.getTextOfLatestToast());
		// In both refused cases only a toast is shown and no page activity may be started.
		assertNull(shadowOf(activity).getNextStartedActivity());

		// With the dashboard turned off on the server and a fresh login, the message changes to
		// the disabled one.
		platform.setDashboardEnabled(false);
		LoginTest.loginAsGuest(this, activity);
		activity.MobDashboard();
		idle();
		assertEquals("This function is disabled", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void theLinkCommandsOpenTheirUrlInTheBrowser() throws Exception {
		CaldaZaActivity page = openDashboard();
		// Each of these commands takes a JSON object with a url and must start an ACTION_VIEW
		// intent on exactly that URL.
		assertOpensInBrowser(page, "mobOpenFanPage", "https://facebook.example/kmten");
		assertOpensInBrowser(page, "mobOpenGroup", "https://facebook.example/groups/kmten");
		assertOpensInBrowser(page, "mobOpenContact", "https://kmten.example/contact");
		assertOpensInBrowser(page, "mobOpenBrowser", "https://kmten.example/news");

		// Params without a url, or a plain string that is not JSON, start nothing; the assertNull
		// after both calls proves neither queued an intent.
		pageSays(page, "mobOpenBrowser", "{}");
		pageSays(page, "mobOpenBrowser", "https://kmten.example/news");
		assertNull(shadowOf(page).getNextStartedActivity());
	}

	@Test
	public void aModalShowsItsUrlOverTheDashboardUntilBack() throws Exception {
		CaldaZaActivity page = openDashboard();
		// The modal takes its url from the JSON params; the dialog's content view holds the
		// WebView as its first child.
		pageSays(page, "mobOpenModal", "{\"url\":\"" + dashboardUrl("support") + "\"}");
		Dialog modal = ShadowDialog.getLatestDialog();
		assertNotNull(modal);
		assertTrue(modal.isShowing());
		WebView web = (WebView) ((ViewGroup) modal.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(dashboardUrl("support"), shadowOf(web).getLastLoadedUrl());

		// Back closes only the modal; the dashboard page underneath keeps running.
		modal.onBackPressed();
		assertFalse(modal.isShowing());
		assertFalse(page.isFinishing());
	}

	@Test
	public void mailSmsCallAndInviteStartTheirIntentsWithTheValuesGiven() throws Exception {
		CaldaZaActivity page = openDashboard();
		// The mail intent gets mailto: plus the address as its data, with the subject and body as
		// extras.
		pageSays(page, "mobSendEmail", "{\"email\":\"support@kmten.example\",\"subject\":\"Help\",\"body\":\"Hello\"}");
		Intent mail = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:support@kmten.example", mail.getDataString());
		assertEquals("Help", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_TEXT));

		// SMS uses smsto: with the body under the sms_body extra; the call uses ACTION_DIAL, which
		// opens the dialer rather than calling.
		pageSays(page, "mobSendSMS", "{\"phone\":\"5550100\",\"body\":\"Hello\"}");
		Intent sms = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:5550100", sms.getDataString());
		assertEquals("Hello", sms.getStringExtra("sms_body"));

		pageSays(page, "mobMakePhoneCall", "{\"phone\":\"5550100\"}");
		Intent call = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:5550100", call.getDataString());

		// The invite is wrapped in a chooser; the shared text must contain both the message and
		// the url, in either order.
		pageSays(page, "mobAppInvite", "{\"message\":\"Play KM Ten with me\",\"url\":\"https://kmten.example\"}");
		Intent chooser = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Play KM Ten with me"));
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://kmten.example"));
	}

	@Test
	public void badParamsStartNothing() throws Exception {
		CaldaZaActivity page = openDashboard();
		// The latest dialog is noted so that a modal opened by bad params would show up as a
		// change.
		Dialog before = ShadowDialog.getLatestDialog();
		// Each command gets an empty object and then a non-JSON string; none of these may start an
		// intent, open a dialog or finish the page.
		String[] commands = { "mobOpenModal", "mobSendEmail", "mobSendSMS", "mobMakePhoneCall", "mobAppInvite" };
		for (String command : commands) {
			pageSays(page, command, "{}");
			pageSays(page, command, "not json");
		}
		// An invite with a message but no url counts as bad params too.
		pageSays(page, "mobAppInvite", "{\"message\":\"Play KM Ten with me\"}");
		assertNull(shadowOf(page).getNextStartedActivity());
		assertEquals(before, ShadowDialog.getLatestDialog());
		assertFalse(page.isFinishing());
	}

	/**
	 * Same steps as the first test, returning the page itself; if the dashboard did not open,
	 * openedPage returns null and get() throws.
	 */
	private CaldaZaActivity openDashboard() throws Exception {
		MainActivity activity = startGame();
		LoginTest.loginAsGuest(this, activity);
		activity.MobDashboard();
		idle();
		return openedPage(activity).get();
	}

	private String dashboardUrl(String name) {
		return "https://" + platform.getDomain() + "/plf/dashboard/" + name;
	}

	/**
	 * The command name is passed as the assertion message, so a failure tells which command went
	 * wrong.
	 */
	private static void assertOpensInBrowser(CaldaZaActivity page, String command, String url) {
		pageSays(page, command, "{\"url\":\"" + url + "\"}");
		Intent intent = shadowOf(page).getNextStartedActivity();
		assertEquals(command, Intent.ACTION_VIEW, intent.getAction());
		assertEquals(command, url, intent.getDataString());
	}

	/**
	 * The WebView of the page that the dashboard shows now, among those of its tabs.
	 */
	private static WebView shownWebView(CaldaZaActivity page) {
		ViewGroup content = (ViewGroup) page.findViewById(R.id.layout_content);
		for (int i = 0; i < content.getChildCount(); i++) {
			// The tabs' pages are children of layout_content and only the current one is VISIBLE;
			// null is returned when none is.
			if (content.getChildAt(i).getVisibility() == View.VISIBLE) {
				return (WebView) content.getChildAt(i).findViewById(R.id.webview);
			}
		}
		return null;
	}
}
