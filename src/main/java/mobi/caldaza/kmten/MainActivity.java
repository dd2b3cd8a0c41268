/*
 * Bridges a Unity game to CaldaZaSDK. Unity calls the public Mob methods, and each one posts a
 * numbered Message to mainhandler, which makes the matching SDK call. SDK results come back
 * through the login and pay listeners and are sent to the Unity object "App" with
 * UnitySendMessage. The static hasCallLogin flag links MobLogin to the login listener. Every path
 * uses caldaZaSDK, which is set only in onCreate, so nothing may be called before that.
 */
package mobi.caldaza.kmten;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.caldaza.CaldaZaSDK;
import com.caldaza.listeners.OnLoginListener;
import com.caldaza.listeners.OnPayListener;
import com.caldaza.utils.Utils;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends UnityPlayerActivity{
	private static final String TAG = MainActivity.class.getSimpleName();
	private static final String APPKEY = "YOUR_CALDAZA_APP_KEY";
	/**
	 * Static, so it is shared by all instances of the activity. It is set only when MobLogin
	 * starts an SDK login, and login successes are forwarded to Unity only while it is true.
	 */
	private static boolean hasCallLogin = false;

	/**
	 * Assigned in onCreate; all later methods dereference it.
	 */
	CaldaZaSDK caldaZaSDK;

	/**
	 * These stay empty strings until MobSetUserConfig fills them.
	 */
	private String mAreaId = "";
	private String mRoleId = "";
	private String mAreaName = "";
	private String mRoleName = "";


	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		caldaZaSDK = CaldaZaSDK.getInstance();
		// 初始化好之后要设置1个监听器用于给U3D 
		caldaZaSDK.init(this,APPKEY);
		//设置登录监听器
		caldaZaSDK.setOnLoginListener(mOnLoginListener);

		//设置支付的监听器
		caldaZaSDK.setOnPayListener(mOnPayListener);
		caldaZaSDK.onCreate();
		Log.v(TAG, "now accountid is = " + Utils.getMobAccountId(this));
	}

	//U3D 启动登录方法 
	public void MobLogin(){
		// 先本地登录判定，本地登录则直接返回
		boolean isloggined = Utils.checkLoginLocal(this);
		Log.v(TAG, "now accountid is = " + Utils.getMobAccountId(this));
		// A local login answers Unity at once with the stored account id; no SDK login runs and
		// hasCallLogin is left unchanged.
		if(isloggined){
			try {
				LoginCallBack(Utils.getMobAccountId(this));
			} catch (JSONException e) {
				e.printStackTrace();
			}	
		}else{//需要登录则设置此标志
			// This must be set before the message is posted, so that the listener forwards the
			// resulting success.
			hasCallLogin = true;
			Message msg = Message.obtain();
			msg.what=1;
			// Posting runs the SDK call on mainhandler's looper thread instead of the thread that
			// Unity called from.
			mainhandler.sendMessage(msg);
		}
	}

	//U3D 启动登出方法
	public void MobLogout(){

		Message msg = Message.obtain();
		msg.what=2;
		mainhandler.sendMessage(msg);
	}

	public void MobPayment(){
		Message msg = Message.obtain();
		msg.what=3;
		mainhandler.sendMessage(msg);
	}

	public void MobPayment(String state){
		Message msg = Message.obtain();
		msg.what=4;
		// If state is null, msg.obj.toString() throws in the handler; its catch prints the error
		// and no payment starts.
		msg.obj = state;
		mainhandler.sendMessage(msg);
	}

	public void MobDashboard(){
		Message msg = Message.obtain();
		msg.what=5;
		mainhandler.sendMessage(msg);
	}

	//U3D 设置用户登录信息到SDK
	public void MobSetUserConfig(String infoString) throws JSONException{
		Log.v(TAG, "start setUserConfig method in java");
		// getString throws JSONException if a key is missing. If only "serverId" is absent,
		// mRoleId and mRoleName are already overwritten, but setUserConfig is never reached.
		JSONObject obj = new JSONObject(infoString);
		mRoleId = obj.getString("roleId");
		mRoleName = obj.getString("roleName");
		mAreaId = obj.getString("serverId");
		mAreaName = obj.getString("serverName");

		caldaZaSDK.setUserConfig(mAreaId, mAreaName, mRoleId, mRoleName);

	}
	

	//登录成功后回调U3D
	private void LoginCallBack(String accountid) throws JSONException{
		Log.v(TAG, "now accountid is = " + Utils.getMobAccountId(this));
		// Sends a payload such as {"userId":"123"} to Unity.
		JSONObject obj = new JSONObject();
		obj.put("userId", accountid);
		UnityPlayer.UnitySendMessage("App", "U3D_loginCallBack",obj.toString());
	}

	//主线程handler
	private Handler mainhandler = new Handler(){

		@Override
		public void handleMessage(Message msg){
			try {
				// The codes are 1 login, 2 logout, 3 payment, 4 payment with state string and 5
				// dashboard.
				switch (msg.what) {
				case 1:
				
					Log.v(TAG, "start initlogin method in java");
					caldaZaSDK.login();
					break;
				case 2:
					Log.v(TAG, "start inlogout method in java");

					caldaZaSDK.logout();
					// Unity is told of the logout as soon as logout() returns, without waiting for
					// any SDK confirmation.
					UnityPlayer.UnitySendMessage("App", "U3D_logOutCallBack","logout");
					break;
				case 3:
					Log.v(TAG, "start pay method in java");
					caldaZaSDK.payment();
					break;
				case 4:
					Log.v(TAG, "start pay with state method in java");
					caldaZaSDK.payment(msg.obj.toString());		
					break;
				case 5:
					Log.v(TAG, "start dashboarde method in java");
					caldaZaSDK.dashboard();
					break;
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace(); 
			}

		}
	};

	//手游登录回调
	OnLoginListener mOnLoginListener = new OnLoginListener(){

		@Override
		public void onLoginSuccessful(String accountID, String accessToken) {
			Log.i(TAG, "in login callback and onLoginSuccessful");

			//登录成功后返回该回调
			try {
				// Successes from logins not started by MobLogin are dropped. The flag clears only
				// after LoginCallBack succeeds, so a JSONException leaves it true.
				if(hasCallLogin){
					LoginCallBack(accountID);
					hasCallLogin = false;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onLoginFailed(Exception error) {
			Log.i(TAG, "onLoginFailed");
			// The plain string "onLoginFailed" uses the same Unity method as the success JSON.
			// hasCallLogin is not cleared here, so the next success is still forwarded.
			UnityPlayer.UnitySendMessage("App", "U3D_loginCallBack","onLoginFailed");

		}

	};

	//手游支付回调
	OnPayListener mOnPayListener = new OnPayListener(){

		@Override
		public void onPaySuccessful(String userId, String orderId,
				String orderProduct, String orderInfo, String orderTime,
				String platformPrice, String gamePrice, String state,
				String game_role_id, String game_area_id, String is_sandbox) {

			Log.i(TAG, "onPaySuccessful");

			// 将订单信息转发给U3D
			try {
				// Only userId, orderId and orderInfo reach Unity; the other order fields are
				// dropped.
				JSONObject obj = new JSONObject();
				obj.put("userId", userId);
				obj.put("orderId", orderId);
				obj.put("orderInfo", orderInfo);
				UnityPlayer.UnitySendMessage("App", "U3D_orderCallBack",obj.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onPayFailed(Exception error) {
			//支付失败
			Log.i(TAG, "onPayFailed");
			// Failure shares U3D_orderCallBack with success, and Unity tells them apart by the
			// plain string.
			UnityPlayer.UnitySendMessage("App", "U3D_orderCallBack","onPayFailed");
		}

	};



	/**
	 * Each lifecycle override calls super first and then the SDK method of the same name.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		caldaZaSDK.onStart();
	}
	@Override
	protected void onResume() {
		super.onResume();
		caldaZaSDK.onResume();
	}
	@Override
	protected void onPause() {
		super.onPause();
		caldaZaSDK.onPause();
	}
	@Override
	protected void onStop() {
		super.onStop();
		caldaZaSDK.onStop();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		caldaZaSDK.onDestroy();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		caldaZaSDK.onConfigurationChanged(newConfig);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		caldaZaSDK.onActivityResult(requestCode, resultCode, data);
	}
}
