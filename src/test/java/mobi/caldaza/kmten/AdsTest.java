/*
 * Robolectric tests of the SDK's ads as a game sees them: the popup shown after login, and the
 * offer wall opened from the dashboard page. Each test starts the game through GameHost, sets the
 * ad server's behaviour and logs in as a guest. It then checks the dialogs, the postbacks the ad
 * server records and the intents the game starts. The helpers find the latest showing dialog by a
 * view id it contains and wait on conditions with waitUntil. They also reach the SDK's private ad
 * objects by reflection to know when a load has ended.
 */
package mobi.caldaza.kmten;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldaza.CaldaZaSDK;
import com.caldaza.ads.R;
import com.caldaza.gui.CaldaZaActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import standin.AdServer;

public class AdsTest extends GameHost {
	/**
	 * A store intent's data must be this prefix followed by the package name.
	 */
	private static final String STORE_PAGE = "https://play.google.com/store/apps/details?id=";

	@Test
	public void afterLoginThePopupShowsAndAClickOpensItsStorePage() throws Exception {
		platform.setShowAds(true);
		MainActivity activity = startGame();
		// Waiting for the popup to load before logging in covers the case of an ad that is ready
		// at login.
		waitForAdLoad("popupAd");
		LoginTest.loginAsGuest(this, activity);
		Dialog popup = popupShown();

		assertNotNull(image(popup).getDrawable());
		image(popup).performClick();
		waitForPostbacks(1);
		// A popup postback is {"popup", "0"}; the offer wall tests expect "1" for an app opened as
		// installed and "0" for a store page.
		assertArrayEquals(new String[] { "popup", "0" }, adServer.getPostbacks().get(0));
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(STORE_PAGE + AdServer.POPUP_PACKAGE, store.getDataString());
		// The click also closes the popup.
		assertFalse(popup.isShowing());
	}

	/**
	 * At start with a stored session the login is confirmed while the popup is still loading: it
	 * shows once loaded. A popup with an open_url opens that URL.
	 */
	@Test
	public void aPopupLoadedAfterTheLoginShowsAndOpensItsUrl() throws Exception {
		MainActivity activity = startGame();
		LoginTest.loginAsGuest(this, activity);
		// Ends the first run after the guest login, so the second start begins with that session.
		game.pause().stop().destroy();
		newProcess();
		platform.setShowAds(true);
		adServer.setPopupOpenUrl("https://promo.example/dragon");

		activity = startGame();
		Dialog popup = popupShown();
		image(popup).performClick();
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://promo.example/dragon", browser.getDataString());
	}

	@Test
	public void noPopupWithoutShowAdsNorWithACorruptBanner() throws Exception {
		MainActivity activity = startGame();
		waitForAdLoad("popupAd");
		LoginTest.loginAsGuest(this, activity);
		// showAds was never turned on, so no popup may appear within a second of login.
		assertNull(popupShownWithin(1000));

		game.pause().stop().destroy();
		newProcess();
		platform.setShowAds(true);
		// This run has showAds on but a corrupt banner, so still no popup may show.
		adServer.setPopupCorrupt(true);
		startGame();
		waitForAdLoad("popupAd");
		assertNull(popupShownWithin(1000));
	}

	/**
	 * A banner that fails to download ends the load; the offer wall's is fetched at the next start.
	 */
	@Test
	public void aBannerThatFailedToDownloadIsFetchedAtTheNextStart() throws Exception {
		adServer.setBannersMissing(true);
		MainActivity activity = startGame();
		// Both loads must end even though no banner downloads.
		waitForAdLoad("popupAd");
		waitForAdLoad("offerWall");
		LoginTest.loginAsGuest(this, activity);
		game.pause().stop().destroy();
		newProcess();
		// Banners download again from here, so the wall in the next start must have its featured
		// image.
		adServer.setBannersMissing(false);

		Dialog wall = openOfferWall(startGame());
		assertNotNull(((ImageView) wall.findViewById(R.id.img_featured)).getDrawable());
	}

	/**
	 * Robolectric's native graphics, which decode the GIF into an AnimatedImageDrawable, are not
	 * there on Linux on Arm; under the default graphics the decoder gives the GIF's first frame at
	 * the GIF's own size, where a still banner would have been scaled to the screen.
	 */
	@Test
	public void aGifBannerIsPlayedFromItsOwnBytes() throws Exception {
		platform.setShowAds(true);
		adServer.setPopupGif(true);
		MainActivity activity = startGame();
		waitForAdLoad("popupAd");
		LoginTest.loginAsGuest(this, activity);
		Dialog popup = popupShown();
		Drawable banner = image(popup).getDrawable();

		assertEquals(160, banner.getIntrinsicWidth());
		assertEquals(240, banner.getIntrinsicHeight());
		assertEquals(Color.BLUE, ((BitmapDrawable) banner).getBitmap().getPixel(0, 0));

		// Closing with btn_close, unlike a click on the image, sends no postback and opens
		// nothing.
		popup.findViewById(R.id.btn_close).performClick();
		idle();
		assertFalse(popup.isShowing());
		assertTrue(adServer.getPostbacks().isEmpty());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void theDashboardOpensTheOfferWallAndAnAppOpensItsStorePage() throws Exception {
		MainActivity activity = startGame();
		LoginTest.loginAsGuest(this, activity);
		Dialog wall = openOfferWall(activity);

		// The wall's window spans the full display width.
		assertEquals(activity.getResources().getDisplayMetrics().widthPixels, wall.getWindow().getDecorView().getWidth());
		assertEquals("Sky Racer", text(wall, R.id.tv_name_game));
		assertEquals("1,500,000", text(wall, R.id.tv_number));
		assertNotNull(((ImageView) wall.findViewById(R.id.img_featured)).getDrawable());
		GridView grid = (GridView) wall.findViewById(R.id.spotsView);
		List<String> names = new ArrayList<String>();
		// Reads each grid row's name in adapter order, which must match the ad server's two apps
		// in order.
		for (int i = 0; i < grid.getChildCount(); i++) {
			names.add(((TextView) grid.getChildAt(i).findViewById(R.id.tv_name_game)).getText().toString());
		}
		assertEquals("[Fruit Farm, Puzzle Land]", names.toString());

		// Clicking the row of an app that is not installed posts back with "0" and opens its store
		// page.
		grid.getChildAt(0).performClick();
		waitForPostbacks(1);
		assertArrayEquals(new String[] { "com.example.fruitfarm", "0" }, adServer.getPostbacks().get(0));
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(STORE_PAGE + "com.example.fruitfarm", store.getDataString());
	}

	@Test
	public void anInstalledAppIsOpenedAndTheFeaturedAppPostsBack() throws Exception {
		// Installed before the start so the wall sees it: its row shows btn_open and hides
		// btn_install.
		install("com.example.puzzleland");
		MainActivity activity = startGame();
		LoginTest.loginAsGuest(this, activity);
		Dialog wall = openOfferWall(activity);
		GridView grid = (GridView) wall.findViewById(R.id.spotsView);
		View puzzle = grid.getChildAt(1);
		assertEquals(View.VISIBLE, puzzle.findViewById(R.id.btn_open).getVisibility());
		assertEquals(View.INVISIBLE, puzzle.findViewById(R.id.btn_install).getVisibility());

		puzzle.findViewById(R.id.btn_open).performClick();
		waitForPostbacks(1);
		assertArrayEquals(new String[] { "com.example.puzzleland", "1" }, adServer.getPostbacks().get(0));
		Intent launch = shadowOf(activity).getNextStartedActivity();
		// Opening an installed app starts that package's launcher activity, not a store page.
		assertEquals("com.example.puzzleland", launch.getComponent().getPackageName());

		wall.findViewById(R.id.btn_install).performClick();
		waitForPostbacks(2);
		// The featured app's install button adds a second postback, {"featured", "0"}, and opens
		// its store page.
		assertArrayEquals(new String[] { "featured", "0" }, adServer.getPostbacks().get(1));
		assertEquals(STORE_PAGE + AdServer.FEATURED_PACKAGE, shadowOf(activity).getNextStartedActivity().getDataString());
	}

	/**
	 * The dashboard page asks for the offer wall and closes; the wall shows once the game is back.
	 */
	private Dialog openOfferWall(MainActivity activity) {
		// Opens the dashboard page over the game.
		activity.MobDashboard();
		idle();
		// Controllers drive lifecycles by hand, so the game is paused as if the page had covered
		// it.
		game.pause();
		ActivityController<CaldaZaActivity> page = openedPage(activity);
		// Sends the page's JavaScript command; handling it must finish the page.
		pageSays(page.get(), "mobOpenOfferWall", "{}");
		assertTrue(page.get().isFinishing());
		page.pause().stop().destroy();
		// The game's resume is what makes the command send the offer wall broadcast.
		game.resume();
		// A one-element array lets the anonymous Callable hand back the dialog it found.
		final Dialog[] wall = new Dialog[1];
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				wall[0] = shown(R.id.spotsView);
				return wall[0] != null;
			}
		}, 5000);
		assertNotNull("the offer wall shows", wall[0]);
		return wall[0];
	}

	/**
	 * An app on the device, with the launcher entry that opens it.
	 */
	private static void install(String packageName) {
		// Registers the package and a MAIN/LAUNCHER entry for it; the entry is what lets a launch
		// intent be resolved for the package.
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		packages.installPackage(info);
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName);
		ResolveInfo resolve = new ResolveInfo();
		resolve.activityInfo = new ActivityInfo();
		resolve.activityInfo.packageName = packageName;
		resolve.activityInfo.name = packageName + ".Main";
		packages.addResolveInfoForIntent(main, resolve);
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static ImageView image(Dialog popup) {
		return (ImageView) popup.findViewById(R.id.imageView);
	}

	private Dialog popupShown() {
		Dialog popup = popupShownWithin(5000);
		assertNotNull("the popup shows", popup);
		return popup;
	}

	/**
	 * The popup dialog once it shows; an ad already loaded at the login shows after half a second.
	 */
	private Dialog popupShownWithin(long millis) {
		final Dialog[] popup = new Dialog[1];
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Each poll moves the main looper 100 ms of virtual time forward, so a popup shown
				// after a delay gets its turn.
				shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
				popup[0] = shown(R.id.imageView);
				return popup[0] != null;
			}
		}, millis);
		// Returns null on timeout instead of failing, so tests can assert that no popup showed.
		return popup[0];
	}

	/**
	 * The latest dialog when it is showing and has the view.
	 */
	private static Dialog shown(int viewId) {
		// Only the most recent dialog is checked; the view id tells the popup (imageView) from the
		// wall (spotsView).
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() && dialog.findViewById(viewId) != null ? dialog : null;
	}

	private void waitForPostbacks(final int count) {
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return adServer.getPostbacks().size() >= count;
			}
		}, 5000);
		// Waits for at least count, then asserts exactly count, so an extra postback also fails.
		assertEquals(count, adServer.getPostbacks().size());
	}

	/**
	 * Waits until the ad that the start asked for, the SDK's popupAd or offerWall, has been
	 * fetched and its banner checked.
	 */
	private static void waitForAdLoad(String name) throws Exception {
		// Reads the private field of that name on the CaldaZaSDK instance, then its isLoading
		// flag; renaming either field in the SDK breaks this wait.
		Field field = CaldaZaSDK.class.getDeclaredField(name);
		field.setAccessible(true);
		final Object ad = field.get(CaldaZaSDK.getInstance());
		final Field loading = ad.getClass().getDeclaredField("isLoading");
		loading.setAccessible(true);
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return !(Boolean) loading.get(ad);
			}
		}, 5000);
		assertFalse(name + " ends its load", (Boolean) loading.get(ad));
	}
}
