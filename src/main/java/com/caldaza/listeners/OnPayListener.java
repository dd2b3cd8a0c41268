/*
 * Payment callback: success gets CmdPayment's ORDER_KEYS fields in the same order, failure gets
 * the exception.
 */
package com.caldaza.listeners;

public interface OnPayListener {

	void onPaySuccessful(String userId, String orderId, String orderProduct, String orderInfo, String orderTime,
			String platformPrice, String gamePrice, String state, String game_role_id, String game_area_id,
			String is_sandbox);

	void onPayFailed(Exception error);
}
