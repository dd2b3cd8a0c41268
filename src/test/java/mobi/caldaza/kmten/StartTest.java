/*
 * Checks the game's start. SDK init fetches the game settings (language, ads key, Google client
 * id, billing public key) into local storage and starts the analytics libraries. Their calls are
 * read back from the log with logged(). Further tests show that an app key the server does not
 * know leaves init undone, and that role settings from Unity are stored both locally and on the
 * server account.
 */
package mobi.caldaza.kmten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;

import com.caldaza.utils.SharedPreferenceUtils;
import com.caldaza.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends GameHost {

	@Test
	public void startFetchesTheGameSettingsAndStartsAnalytics() throws Exception {
		MainActivity activity = startGame();
		assertTrue(isInitDone());
		assertEquals("eng", Utils.getLang(activity));
		assertEquals("ads-kmten-key", SharedPreferenceUtils.getStringValue(activity, "shared_pref_ads_api_key"));
		assertEquals("kmten-web.apps.googleusercontent.example", Utils.getGGClientID(activity));
		assertTrue(new JSONObject(SharedPreferenceUtils.getStringValue(activity, "shared_pref_iab_info")).has("public_key"));

		// These strings must match AppsFlyerLib's log lines word for word, setUseHTTPFalback
		// spelling included.
		assertTrue(logged("AppsFlyerLib").contains("setAppsFlyerKey kmten-af-key"));
		assertTrue(logged("AppsFlyerLib").contains("setUseHTTPFalback false"));
		assertTrue(logged("AppsFlyerLib").contains("sendTracking mobi.caldaza.kmten"));
		assertTrue(logged("Tracker").toString().contains("send UA-10001-1"));
		assertTrue(logged("Tracker").toString().contains("action=appstart"));
		assertTrue(logged("AdWordsAutomatedUsageReporter").contains("enableAutomatedUsageReporting 900000001"));

		activity.MobLogin();
		idle();
		assertNotNull(openedPage(activity));
		// After a good init the login page opens, and no loading dialog is left showing.
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aKeyTheServerDoesNotKnowLeavesInitUndone() throws Exception {
		// Removing the app key on the server makes the settings fetch fail, so init never
		// completes.
		platform.forgetGame("YOUR_CALDAZA_APP_KEY");
		MainActivity activity = startGame();
		assertFalse(isInitDone());
		assertEquals("Unable to connect to server", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// With init undone, MobLogin opens no page and leaves its loading dialog showing.
		activity.MobLogin();
		idle();
		assertNull(openedPage(activity));
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void playerSettingsAreStoredAndSentToTheServer() throws Exception {
		MainActivity activity = startGame();
		String accountId = LoginTest.loginAsGuest(this, activity);
		activity.MobSetUserConfig("{\"roleId\":\"7\",\"roleName\":\"Knight\",\"serverId\":\"2\",\"serverName\":\"Dragon\"}");
		idle();
		assertEquals("7", Utils.getRoleId(activity));
		assertEquals("Dragon", Utils.getAreaName(activity));
		JSONObject character = platform.getAccount(accountId).getJSONObject("character");
		// The server stores the character under its own key names: serverId becomes area_id and
		// serverName becomes area_name.
		assertEquals("{\"area_id\":\"2\",\"area_name\":\"Dragon\",\"role_id\":\"7\",\"role_name\":\"Knight\"}",
				character.toString());

		// This config has no serverName. A JSONException is allowed but not required, and either
		// way the server must still hold role 7.
		try {
			activity.MobSetUserConfig("{\"roleId\":\"8\",\"roleName\":\"Mage\",\"serverId\":\"3\"}");
		} catch (JSONException expected) {
		}
		idle();
		assertEquals("7", platform.getAccount(accountId).getJSONObject("character").getString("role_id"));
	}
}
