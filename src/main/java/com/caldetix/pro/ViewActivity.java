/*
 * Downloads a playlist, saves it to the app's data directory and has M3U8Utils parse it.
 * showEntries then fills the tab bar from the grouped result, and selecting a tab builds a new
 * adapter for that group. Control runs from onCreate to downloadPlaylist, then to the
 * RequestNetwork callback, M3U8Utils.convert, showEntries, the tab listener and finally showGroup.
 * The groups list and the current adapter are the state these steps share: showGroup indexes
 * groups by tab position, and the search watcher filters whichever adapter is current.
 */
package com.caldetix.pro;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The M3U playlist screen: downloads "url" with the request headers (the extras, else the ones
 * the caller left in prefs "s"), converts it with M3U8Utils and shows one tab per group.
 */
public class ViewActivity extends AppCompatActivity {

	private TabLayout tablayout1;
	private EditText searchField;
	private TextView statusText;
	private RecyclerView recyclerView;
	/**
	 * Empty until showEntries runs, so no tab exists before that and showGroup cannot index past
	 * the list.
	 */
	private List<GroupedM3U8Entry> groups = new ArrayList<>();
	/**
	 * Stays null until the first tab is selected, which is why the text watcher checks it.
	 */
	private M3U8Adapter adapter;

	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.view);
		tablayout1 = findViewById(R.id.tablayout1);
		searchField = findViewById(R.id.app_bar_search);
		statusText = findViewById(R.id.textview1);
		recyclerView = findViewById(R.id.recyclerView);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		setTitle(getIntent().getStringExtra("title"));
		tablayout1.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				// TabLayout selects the first tab added to an empty bar, so the first group is
				// shown as soon as showEntries adds tabs.
				showGroup(tab.getPosition());
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}
		});
		searchField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (adapter != null) adapter.getFilter().filter(s);
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		downloadPlaylist();
	}

	private void downloadPlaylist() {
		SharedPreferences prefs = getSharedPreferences("s", MODE_PRIVATE);
		HashMap<String, Object> headers = new HashMap<>();
		// Extras win over prefs: for example, an extra "userAgent" of " Foo " sends "Foo". Only
		// when useragent, userAgent and user_agent are all missing or blank does the saved
		// "useragent" pref apply.
		putHeader(headers, "User-Agent", extraOrPref(prefs, "useragent", "userAgent", "useragent", "user_agent"));
		putHeader(headers, "Referer", extraOrPref(prefs, "referer", "referer"));
		putHeader(headers, "Origin", extraOrPref(prefs, "origin", "origin"));
		putHeader(headers, "Cookie", extraOrPref(prefs, "cookie", "cookie"));
		RequestNetwork request = new RequestNetwork(this);
		request.setHeaders(headers);
		// A missing "url" extra becomes the text "null", which OkHttp cannot parse as a URL, so it
		// ends in onErrorResponse.
		request.startRequestNetwork("GET", String.valueOf(getIntent().getStringExtra("url")), "", new RequestNetwork.RequestListener() {
			@Override
			public void onResponse(String tag, String response, HashMap<String, Object> responseHeaders) {
				String dir = FileUtil.getPackageDataDir(getApplicationContext());
				// The body is written whatever the status code, since RequestNetwork passes every
				// completed response here.
				FileUtil.writeFile(dir + "/playlist.m3u", response);
				M3U8Utils.convert(dir + "/playlist.m3u", dir + "/playlist_m3u.json", new M3U8Utils.RequestDelegate() {
					@Override
					public void onSuccess(List<M3U8Entry> entries) {
						showEntries(entries);
					}

					@Override
					public void onFailed(String err) {
						runOnUiThread(() -> showFailure("تعذر قراءة القائمة: " + err));
					}
				});
			}

			@Override
			public void onErrorResponse(String tag, String message) {
				showFailure("تعذر تحميل القائمة: " + message);
			}
		});
	}

	private void showEntries(List<M3U8Entry> entries) {
		// An empty result only shows the message; tabs from an earlier load are left as they were.
		if (entries.isEmpty()) {
			showFailure("لا توجد قنوات في هذه القائمة");
			return;
		}
		statusText.setVisibility(View.GONE);
		groups = M3U8Utils.groupM3U8Entries(entries);
		// Clearing first means a second successful load replaces the tabs instead of appending to
		// them. Tab text reads, for example, "Sports (12)".
		tablayout1.removeAllTabs();
		for (GroupedM3U8Entry group : groups) {
			tablayout1.addTab(tablayout1.newTab().setText(group.groupTitle + " (" + group.listSize + ")"));
		}
	}

	private void showGroup(int position) {
		// hasExtra is true even when the extra's value is empty, so its mere presence marks the
		// route as explicit.
		boolean explicitRoute = getIntent().hasExtra("m3u_target_player") || getIntent().hasExtra("m3u_compound_route");
		// A copy of the group's entries, so the adapter holds its own list rather than the
		// group's.
		adapter = new M3U8Adapter(new ArrayList<>(groups.get(position).entries),
				PlayerRouteUtils.m3uTargetPlayer(getIntent()), explicitRoute, getIntent().getExtras());
		recyclerView.setAdapter(adapter);
		// Reapplies any existing search text, so switching tabs keeps the same filter.
		if (searchField.getText().length() > 0) adapter.getFilter().filter(searchField.getText());
	}

	private void showFailure(String message) {
		statusText.setText(message);
		statusText.setVisibility(View.VISIBLE);
	}

	private String extraOrPref(SharedPreferences prefs, String prefKey, String... extraKeys) {
		for (String key : extraKeys) {
			String value = getIntent().getStringExtra(key);
			if (value != null && !value.trim().isEmpty()) return value.trim();
		}
		String saved = prefs.getString(prefKey, "");
		// The pref is read only after every extra key proved blank; an absent pref yields the ""
		// default, and the result is trimmed.
		return saved == null ? "" : saved.trim();
	}

	private static void putHeader(HashMap<String, Object> headers, String name, String value) {
		// Empty values are skipped so no blank header is sent.
		if (!value.isEmpty()) headers.put(name, value);
	}
}
