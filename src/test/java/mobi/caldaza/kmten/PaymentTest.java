/*
 * Checks the payment page and its two paid routes, in-app billing through PurchaseActivity and
 * PayPal through PaymentActivity, and what Unity hears for each result. The page is opened with
 * MobPayment after a guest login. The page's commands start those screens for a result,
 * startedScreen builds them from that intent, and handBack returns their result to the page as
 * Android would. setPaid decides whether the screens answer paid, and answerUnpaidAgain sets it
 * back to false after each test.
 */
package mobi.caldaza.kmten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.PurchaseActivity;
import com.caldaza.gui.CaldaZaActivity;
import com.caldaza.utils.Constants;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class PaymentTest extends GameHost {
	/**
	 * The IAP params name the product and a payload; the PayPal params give a decimal amount, a
	 * currency and the item.
	 */
	private static final String IAP_PARAMS = "{\"product_id\":\"gold_100\",\"payload\":\"abc\"}";
	/**
	 * Unity's message for a failed payment, compared whole in the orderCallBacks lists.
	 */
	private static final String PAY_FAILED = "App.U3D_orderCallBack onPayFailed";
	private static final String PAYPAL_PARAMS = "{\"amount\":\"0.99\",\"currency\":\"USD\",\"item\":\"gold_100\"}";

	@After
	public void answerUnpaidAgain() {
		// setPaid is static, so leaving it paid would make the next test's purchases succeed.
		PurchaseActivity.setPaid(false);
		PaymentActivity.setPaid(false);
	}

	@Test
	public void theOrderThePageReportsReachesUnity() throws Exception {
		MainActivity activity = startGame();
		String accountId = LoginTest.loginAsGuest(this, activity);
		activity.MobPayment();
		idle();
		ActivityController<CaldaZaActivity> page = openedPage(activity);
		assertEquals(Constants.URL_PAYMENT, shadowOf(webView(page.get())).getLastLoadedUrl());
		assertEquals(View.GONE, page.get().findViewById(com.caldaza.R.id.btn_menu).getVisibility());
		// After the WebView is scrolled down, the header must still be visible.
		webView(page.get()).scrollTo(0, 400);
		assertEquals(View.VISIBLE, page.get().findViewById(com.caldaza.R.id.layout_header).getVisibility());

		// The order the page reports; Unity gets only userId, orderId and orderInfo from it.
		JSONObject order = new JSONObject().put("user_id", accountId).put("order_id", "ORD-1")
				.put("order_product", "gold_100").put("order_info", "100 gold").put("order_time", "2016-01-02 03:04:05")
				.put("platform_price", "250").put("game_price", "100").put("state", "").put("game_role_id", "")
				.put("game_area_id", "").put("is_sandbox", "1");
		pageSays(page.get(), "mobPaymentSuccess", order.toString());

		assertTrue(page.get().isFinishing());
		assertEquals("App.U3D_orderCallBack {\"userId\":\"" + accountId + "\",\"orderId\":\"ORD-1\",\"orderInfo\":\"100 gold\"}",
				lastHeard());
		// The processing overlay has taken the hello overlay's place: same layout, no greeting.
		assertNotNull(activity.findViewById(com.caldaza.R.id.imv_loading));
		assertEquals("", ((TextView) activity.findViewById(com.caldaza.R.id.txt_status)).getText().toString());
		// The purchase is also logged under the AppsFlyerLib tag; platform_price 250 must show up
		// there as af_revenue=2.5.
		String purchase = appsFlyerHeard("trackEvent af_purchase");
		assertTrue(purchase, purchase.contains("af_revenue=2.5"));
	}

	@Test
	public void theStateGoesToThePageAndPaidPurchasesAreCheckedByTheServer() throws Exception {
		MainActivity activity = startGame();
		String accountId = LoginTest.loginAsGuest(this, activity);
		activity.MobPayment("abc");
		idle();
		ActivityController<CaldaZaActivity> page = openedPage(activity);
		// A state passed to MobPayment is added to the page URL as the state query parameter.
		assertEquals(Constants.URL_PAYMENT + "?state=abc", shadowOf(webView(page.get())).getLastLoadedUrl());
		assertEquals(View.GONE, page.get().findViewById(com.caldaza.R.id.btn_menu).getVisibility());

		PurchaseActivity.setPaid(true);
		pageSays(page.get(), "mobPaymentStartIAP", IAP_PARAMS);
		Activity purchase = startedScreen(page.get(), PurchaseActivity.class);
		// The order id is read from the purchase data the screen returns, to compare with what
		// Unity hears once the purchase is accepted.
		String orderId = new JSONObject(shadowOf(purchase).getResultIntent().getStringExtra(
				PurchaseActivity.INAPP_PURCHASE_DATA)).getString("orderId");
		handBack(page.get(), purchase, shadowOf(purchase).getResultIntent());
		assertEquals("App.U3D_orderCallBack {\"userId\":\"" + accountId + "\",\"orderId\":\"" + orderId
				+ "\",\"orderInfo\":\"100 gold\"}", lastHeard());

		PaymentActivity.setPaid(true);
		pageSays(page.get(), "mobPaymentStartPayPal", PAYPAL_PARAMS);
		Activity payPal = startedScreen(page.get(), PaymentActivity.class);
		// For PayPal, Unity's orderId is the id in the confirmation's response object.
		PaymentConfirmation confirmation = (PaymentConfirmation) shadowOf(payPal).getResultIntent()
				.getSerializableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
		handBack(page.get(), payPal, shadowOf(payPal).getResultIntent());
		assertEquals("App.U3D_orderCallBack {\"userId\":\"" + accountId + "\",\"orderId\":\""
				+ confirmation.toJSONObject().getJSONObject("response").getString("id") + "\",\"orderInfo\":\"100 gold\"}",
				lastHeard());
	}

	@Test
	public void unpaidPurchasesAndATamperedReceiptFail() throws Exception {
		MainActivity activity = startGame();
		LoginTest.loginAsGuest(this, activity);
		activity.MobPayment();
		idle();
		ActivityController<CaldaZaActivity> page = openedPage(activity);

		// With setPaid still false the screens answer unpaid, and each one adds one onPayFailed.
		pageSays(page.get(), "mobPaymentStartIAP", IAP_PARAMS);
		Activity purchase = startedScreen(page.get(), PurchaseActivity.class);
		handBack(page.get(), purchase, shadowOf(purchase).getResultIntent());
		assertEquals(Arrays.asList(PAY_FAILED), orderCallBacks());

		pageSays(page.get(), "mobPaymentStartPayPal", PAYPAL_PARAMS);
		Activity payPal = startedScreen(page.get(), PaymentActivity.class);
		handBack(page.get(), payPal, shadowOf(payPal).getResultIntent());
		assertEquals(Arrays.asList(PAY_FAILED, PAY_FAILED), orderCallBacks());

		PurchaseActivity.setPaid(true);
		pageSays(page.get(), "mobPaymentStartIAP", IAP_PARAMS);
		purchase = startedScreen(page.get(), PurchaseActivity.class);
		// The result is copied and its order id altered just after the GPA. prefix, so the data
		// handed back differs from what the screen gave; it must fail like the unpaid ones.
		Intent receipt = new Intent(shadowOf(purchase).getResultIntent());
		receipt.putExtra(PurchaseActivity.INAPP_PURCHASE_DATA, receipt.getStringExtra(PurchaseActivity.INAPP_PURCHASE_DATA)
				.replace("\"orderId\":\"GPA.", "\"orderId\":\"GPA.9"));
		handBack(page.get(), purchase, receipt);
		assertEquals(Arrays.asList(PAY_FAILED, PAY_FAILED, PAY_FAILED), orderCallBacks());
	}

	@Test
	public void aPaymentNeedsALoginAndParamsItCanUse() throws Exception {
		MainActivity activity = startGame();
		// Before login, MobPayment only shows a toast.
		activity.MobPayment();
		idle();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("You must login first", ShadowToast.getTextOfLatestToast());

		LoginTest.loginAsGuest(this, activity);
		activity.MobPayment();
		idle();
		ActivityController<CaldaZaActivity> page = openedPage(activity);
		// IAP params without product_id, and a PayPal amount that is not a number, start no
		// screen, keep the page open and send nothing to Unity.
		pageSays(page.get(), "mobPaymentStartIAP", "{\"payload\":\"abc\"}");
		pageSays(page.get(), "mobPaymentStartPayPal", "{\"amount\":\"a lot\",\"currency\":\"USD\",\"item\":\"gold_100\"}");
		assertNull(shadowOf(page.get()).getNextStartedActivity());
		assertFalse(page.get().isFinishing());
		assertTrue(orderCallBacks().isEmpty());
	}

	/**
	 * Starts the screen the page asked for, as Android does; the stand-in screens answer at once.
	 */
	private static Activity startedScreen(Activity page, Class<? extends Activity> screen) {
		// Takes the next intent the page started for a result, which must be for the expected
		// screen class.
		ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
		assertEquals(screen.getName(), started.intent.getComponent().getClassName());
		Activity shown = Robolectric.buildActivity(screen, started.intent).setup().get();
		// These screens finish during setup, having already set their result.
		assertTrue(shown.isFinishing());
		return shown;
	}

	/**
	 * Hands the screen's answer, with the given data, back to the page that started it.
	 */
	private static void handBack(Activity page, Activity screen, Intent data) {
		// The result goes back under the screen's own intent, the one the page started it with.
		shadowOf(page).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), data);
		idle();
	}

	private static String lastHeard() {
		List<String> heard = unityHeard();
		// Throws if Unity heard nothing.
		return heard.get(heard.size() - 1);
	}

	private static List<String> orderCallBacks() {
		List<String> calls = new ArrayList<String>();
		for (String message : unityHeard()) {
			if (message.startsWith("App.U3D_orderCallBack")) {
				calls.add(message);
			}
		}
		return calls;
	}

	private static String appsFlyerHeard(String prefix) {
		for (String message : logged("AppsFlyerLib")) {
			if (message.startsWith(prefix)) {
				return message;
			}
		}
		// "nothing" is returned when no message matches, so the caller's contains check fails with
		// that as its message.
		return "nothing";
	}
}
