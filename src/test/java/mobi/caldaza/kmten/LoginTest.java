/*
 * Covers guest login, the account tied to a device, the session checked at start, and logout, by
 * calling the game's Mob methods and playing the login page's commands. Each login goes through
 * MobLogin, then the page activity, then mobLoginGuest, then mobLoginSuccess carrying the params
 * the server wrote into the page. What reached Unity is read from the Unity log tag through
 * unityHeard.
 */
package mobi.caldaza.kmten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.caldaza.gui.CaldaZaActivity;
import com.caldaza.gui.CaldaZaWebFragment;
import com.caldaza.utils.Constants;
import com.caldaza.utils.SharedPreferenceUtils;
import com.caldaza.utils.Utils;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class LoginTest extends GameHost {

	/**
	 * Logs in as a guest through the login page, as Unity and the page do; returns the account id.
	 */
	static String loginAsGuest(GameHost host, MainActivity activity) throws Exception {
		activity.MobLogin();
		idle();
		ActivityController<CaldaZaActivity> page = openedPage(activity);
		// mobLoginGuest makes the server answer with a page holding the success params; they are
		// read back and sent as mobLoginSuccess, which finishes the page.
		pageSays(page.get(), "mobLoginGuest", "{}");
		String params = paramsInPage(page.get(), "mobLoginSuccess");
		pageSays(page.get(), "mobLoginSuccess", params);
		assertTrue(page.get().isFinishing());
		return new JSONObject(params).getJSONObject("User").getString("account_id");
	}

	@Test
	public void guestLoginReachesUnityAndGreetsTheUser() throws Exception {
		MainActivity activity = startGame();
		activity.MobLogin();
		idle();
		ActivityController<CaldaZaActivity> page = openedPage(activity);
		assertEquals(Constants.URL_USER, shadowOf(webView(page.get())).getLastLoadedUrl());
		// The page is loaded with the app key in the caldaza-appkey header, and the login page has
		// no menu button.
		assertEquals(Utils.getAppKey(activity), shadowOf(webView(page.get())).getLastAdditionalHttpHeaders().get("caldaza-appkey"));
		assertEquals(View.GONE, page.get().findViewById(com.caldaza.R.id.btn_menu).getVisibility());

		pageSays(page.get(), "mobLoginGuest", "{}");
		String params = paramsInPage(page.get(), "mobLoginSuccess");
		pageSays(page.get(), "mobLoginSuccess", params);
		String accountId = new JSONObject(params).getJSONObject("User").getString("account_id");

		assertTrue(page.get().isFinishing());
		assertEquals("[App.U3D_loginCallBack {\"userId\":\"" + accountId + "\"}]", unityHeard().toString());
		TextView hello = (TextView) activity.findViewById(com.caldaza.R.id.txt_status);
		assertEquals("Hello, guest", hello.getText().toString());

		// A second MobLogin while logged in starts no page and sends Unity the same login callback
		// again.
		activity.MobLogin();
		idle();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(2, unityHeard().size());
		assertEquals(unityHeard().get(0), unityHeard().get(1));
	}

	@Test
	public void theSameDeviceGetsTheSameAccountAndABadKeyIsRefused() throws Exception {
		MainActivity activity = startGame();
		String first = loginAsGuest(this, activity);
		activity.MobLogout();
		idle();
		// Logging in again from the same device gives back the same account id.
		assertEquals(first, loginAsGuest(this, activity));

		activity.MobLogout();
		idle();
		activity.MobLogin();
		idle();
		ActivityController<CaldaZaActivity> page = openedPage(activity);
		// The forged pair carries another device name with a checksum made from that name; the
		// server must not answer it with a login success page.
		HashMap<String, String> forged = new HashMap<String, String>();
		forged.put("mac_address", "another-device");
		forged.put("key", Utils.getSHACheckSum("another-device"));
		CaldaZaWebFragment fragment = (CaldaZaWebFragment) page.get().getFragmentManager()
				.findFragmentById(com.caldaza.R.id.layout_content);
		fragment.postUrlWithMobHeaders(Constants.URL_RECEIVE_MAC_ADDRESS, forged);
		idle();
		assertNull(paramsInPage(page.get(), "mobLoginSuccess"));
	}

	@Test
	public void aStoredSessionIsCheckedWithTheServerAtStart() throws Exception {
		MainActivity activity = startGame();
		String accountId = loginAsGuest(this, activity);
		// Destroying the activity and resetting the statics leaves only what was saved in shared
		// preferences, as after a restart.
		game.pause().stop().destroy();
		newProcess();

		MainActivity again = startGame();
		idle();
		// The stored session is accepted, so the account id and greeting come back without a new
		// login, and MobLogin only repeats the callback.
		assertEquals(accountId, Utils.getMobAccountId(again));
		TextView hello = (TextView) again.findViewById(com.caldaza.R.id.txt_status);
		assertEquals("Hello, guest", hello.getText().toString());
		again.MobLogin();
		idle();
		assertEquals("App.U3D_loginCallBack {\"userId\":\"" + accountId + "\"}", unityHeard().get(unityHeard().size() - 1));
	}

	@Test
	public void aSessionTheServerNeverIssuedIsCleared() throws Exception {
		startGame();
		// A token and user info that the server never issued are written straight into preferences
		// before the restart.
		SharedPreferenceUtils.saveStringValue(game.get(), "caldaza_maccess_token", "forged-token");
		SharedPreferenceUtils.saveStringValue(game.get(), "caldaza_user_info", "{\"account_id\":\"1\",\"username\":\"x\"}");
		game.pause().stop().destroy();
		newProcess();

		MainActivity again = startGame();
		idle();
		// At start the check fails, the local session is cleared and Unity hears onLoginFailed.
		assertFalse(Utils.checkLoginLocal(again));
		assertEquals("[App.U3D_loginCallBack onLoginFailed]", unityHeard().toString());
	}

	@Test
	public void logoutClearsTheSessionAndTellsUnity() throws Exception {
		MainActivity activity = startGame();
		loginAsGuest(this, activity);
		// Role and server are set first so that the test can see logout clear them too.
		activity.MobSetUserConfig("{\"roleId\":\"7\",\"roleName\":\"Knight\",\"serverId\":\"2\",\"serverName\":\"Dragon\"}");
		idle();

		activity.MobLogout();
		idle();
		assertFalse(Utils.checkLoginLocal(activity));
		assertEquals("", Utils.getRoleId(activity));
		assertEquals("", Utils.getAreaId(activity));
		assertEquals("App.U3D_logOutCallBack logout", unityHeard().get(unityHeard().size() - 1));

		// Once logged out, MobLogin opens the login page again.
		activity.MobLogin();
		idle();
		assertNotNull(openedPage(activity));
	}
}
