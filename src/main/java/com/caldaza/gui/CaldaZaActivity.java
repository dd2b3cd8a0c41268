/*
 * Shows platform pages as WebView fragments, with a tab strip, a header bar and a side menu built
 * from a stored JSON menu. onCreate reads the menu from preferences, builds the side menu, and
 * shows either the pages passed in the intent or those of the first menu entry. showPages replaces
 * every fragment and tab in one transaction and then calls showPage, which shows one fragment,
 * hides the rest, sets the title and clears that page's notification mark. The fragments list, the
 * tab views and the pages array share the same indexes. A local broadcast with category
 * "dashboard_close" closes the activity.
 */
package com.caldaza.gui;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.caldaza.CaldaZaSDK;
import com.caldaza.R;
import com.caldaza.utils.SharedPreferenceUtils;
import com.caldaza.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the platform's web pages: one CaldaZaWebFragment a page, a tab a page when there are
 * several, a header bar and the dashboard's side menu.
 */
public class CaldaZaActivity extends Activity {
	private static final String TAG = CaldaZaActivity.class.getSimpleName();

	public static final String KEY_DATA = "data";
	public static final String KEY_ENABLE_AUTOHIDE_HEADER_BAR = "enable_autohide_header_bar";
	public static final String KEY_ENABLE_SIDE_MENU = "enable_side_menu";

	/**
	 * Read once in onCreate, where a missing extra counts as true, and consulted on every scroll
	 * in onPageScrolled.
	 */
	private boolean isAutoHideHeaderBar;
	private View layoutHeader;
	private View leftDrawer;
	private LinearLayout layoutTabs;
	private TextView txtTitle;
	private JSONArray menu;
	private JSONArray pages;
	/**
	 * Same order as pages and the tab views, so index i refers to the same page in all three.
	 */
	private ArrayList<CaldaZaWebFragment> fragments = new ArrayList<CaldaZaWebFragment>();
	/**
	 * Index of the visible page. onBackPressed uses it to pick the fragment whose history goes
	 * back.
	 */
	private int currentPage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mob);

		isAutoHideHeaderBar = getIntent().getBooleanExtra(KEY_ENABLE_AUTOHIDE_HEADER_BAR, true);
		layoutHeader = findViewById(R.id.layout_header);
		leftDrawer = findViewById(R.id.left_drawer);
		layoutTabs = (LinearLayout) findViewById(R.id.pager_title_strip);
		txtTitle = (TextView) findViewById(R.id.txt_title);

		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		try {
			// If the stored menu does not parse, the menu becomes empty. The side menu then has no
			// entries, and with no intent data the getJSONObject(0) below throws, so the activity
			// finishes.
			menu = new JSONArray(SharedPreferenceUtils.getStringValue(this, "shared_pref_db_menu"));
		} catch (JSONException e) {
			menu = new JSONArray();
		}
		initSideMenu(getIntent().getBooleanExtra(KEY_ENABLE_SIDE_MENU, true));

		try {
			String data = getIntent().getStringExtra(KEY_DATA);
			// Pages passed in the intent win over the menu. Without them, the first menu entry
			// decides what is shown.
			showPages(data != null ? new JSONArray(data) : getMenuPages(menu.getJSONObject(0)));
		} catch (JSONException e) {
			Log.w(TAG, "No page to show", e);
			// A page list that cannot be read closes the activity at once rather than leaving it
			// empty.
			finish();
		}

		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// the activity.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
				new IntentFilter("com.caldaza.broadcast"));
	}

	private void initSideMenu(boolean isEnabled) {
		View btnMenu = findViewById(R.id.btn_menu);
		// With the side menu off, the button is removed from layout, and the drawer's list is
		// never filled or given a click listener.
		if (!isEnabled) {
			btnMenu.setVisibility(View.GONE);
			return;
		}
		btnMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				leftDrawer.setVisibility(leftDrawer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		});

		ArrayList<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.length(); i++) {
			// Each menu entry is listed under its "horizontal_title", and list position i maps to
			// menu entry i in the click handler.
			titles.add(menu.optJSONObject(i).optString("horizontal_title"));
		}
		ListView lvMenu = (ListView) findViewById(R.id.left_drawer_lv);
		lvMenu.setAdapter(new ArrayAdapter<String>(this, R.layout.sidemenu_item, R.id.title, titles));
		lvMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The drawer closes before the new pages load. A bad entry only logs, and the
				// current pages stay.
				leftDrawer.setVisibility(View.GONE);
				try {
					showPages(getMenuPages(menu.getJSONObject(position)));
				} catch (JSONException e) {
					Log.w(TAG, "Bad menu entry", e);
				}
			}
		});
	}

	/**
	 * The pages of a menu entry: a tab entry holds them in "action", any other entry is one page.
	 */
	private static JSONArray getMenuPages(JSONObject entry) throws JSONException {
		if (entry.optBoolean("is_tab")) {
			return entry.getJSONArray("action");
		}
		// A non-tab entry becomes a one-element array, so showPages treats it like a single tab.
		// Its own "action" is then loaded as the page URL.
		return new JSONArray().put(entry);
	}

	private void showPages(JSONArray newPages) throws JSONException {
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		// Old fragments are removed in the same transaction that adds the new ones, so the two
		// sets never show together.
		for (CaldaZaWebFragment fragment : fragments) {
			transaction.remove(fragment);
		}
		fragments.clear();
		layoutTabs.removeAllViews();
		pages = newPages;

		for (int i = 0; i < pages.length(); i++) {
			// Each page's "action" string is the URL its fragment loads. A page without it throws
			// JSONException to the caller.
			CaldaZaWebFragment fragment = CaldaZaWebFragment.newInstance(pages.getJSONObject(i).getString("action"));
			fragments.add(fragment);
			transaction.add(R.id.layout_content, fragment);

			TextView tab = (TextView) getLayoutInflater().inflate(R.layout.sidemenu_item, layoutTabs, false);
			tab.setText(getPageTitle(i));
			final int index = i;
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showPage(index);
				}
			});
			// A width of 0 with weight 1 gives every tab an equal share of the strip. For example,
			// three tabs each take a third.
			layoutTabs.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
		// The strip appears only when there is more than one page to switch between.
		layoutTabs.setVisibility(pages.length() > 1 ? View.VISIBLE : View.GONE);
		// commitNow makes the new fragments exist before showPage hides or shows them, so the
		// first page can be selected right away.
		transaction.commitNow();
		showPage(0);
	}

	private String getPageTitle(int index) {
		JSONObject page = pages.optJSONObject(index);
		// Pages from a tab entry normally carry "title". A single entry wrapped by getMenuPages
		// falls back to its menu "horizontal_title".
		return page.has("title") ? page.optString("title") : page.optString("horizontal_title");
	}

	private void showPage(int index) {
		currentPage = index;
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		for (int i = 0; i < fragments.size(); i++) {
			if (i == index) {
				transaction.show(fragments.get(i));
			} else {
				transaction.hide(fragments.get(i));
			}
			// Marks only the chosen tab as selected. This relies on child i of layoutTabs being
			// the tab built for fragment i.
			layoutTabs.getChildAt(i).setSelected(i == index);
		}
		transaction.commitNow();
		txtTitle.setText(getPageTitle(index));

		JSONObject page = pages.optJSONObject(index);
		// Viewing a page that has an "id" clears the mark that onMessage sets with the same number
		// through Utils.addNtf.
		if (page.has("id")) {
			Utils.removeNtf(this, page.optInt("id"));
		}
	}

	/**
	 * Called by the pages as they scroll: with auto-hide, the header hides while the page scrolls
	 * down and comes back when it scrolls up.
	 */
	void onPageScrolled(int scrollY, int oldScrollY) {
		// Compares the new scroll offset with the old one. For example, 300 after 280 means
		// scrolling down, so the header hides. 250 after 280 shows it again, and equal offsets
		// change nothing.
		if (isAutoHideHeaderBar && scrollY != oldScrollY) {
			layoutHeader.setVisibility(scrollY > oldScrollY ? View.GONE : View.VISIBLE);
		}
	}

	@Override
	public void onBackPressed() {
		// Back first walks the visible page's own history and closes the activity only when that
		// page has none. The empty check keeps the index lookup from failing when no page was
		// shown.
		if (!fragments.isEmpty() && fragments.get(currentPage).goBack()) {
			return;
		}
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results of activities started from here are also handed to the SDK instance.
		CaldaZaSDK.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}

	/**
	 * Local receiver on "com.caldaza.broadcast". Of all categories, it acts only on
	 * "dashboard_close".
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("dashboard_close".equalsIgnoreCase(intent.getStringExtra("category"))) {
				finish();
			}
		}
	};
}
