/*
 * Gates a download link behind an entry ad flow and a five-second countdown, then opens the
 * resolved link in an external browser. Lifecycle callbacks drive a chain: onStart starts the
 * entry ad controller, and both its finish callback and onResume call _continueDownloadPage. On
 * its first pass that method resolves the target from intent extras. It either uses the link
 * directly or loads the page in the WebView and sniffs for media URLs, with a raw HTTP fetch and a
 * regex search as fallback. Boolean flags shared by all these steps decide when each may run. The
 * download button appears only once the ad flow has finished, the activity is resumed, a valid
 * http(s) target is set and the countdown has completed or been skipped.
 */
package com.caldetix.pro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.firebase.FirebaseApp;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class DownloadAflamActivity extends AppCompatActivity {

	/**
	 * Schedules only the delayed signing-certificate check; onDestroy cancels it so a pending
	 * check does not fire after teardown.
	 */
	private Timer _timer = new Timer();

	private double sss = 0;
	private double pos2 = 0;
	private double pos1 = 0;
	private double pos = 0;
	private boolean downloadUnlocked = false;
	private String new_url = "";
	private String NewSource = "";
	private String decryptData = "";
	private String description = "";
	private String recent_version = "";
	private String ver = "";

	private HashMap<String, Object> update_m = new HashMap<>();
	private String t1 = "";
	private String t2 = "";

	private HashMap<String, Object> map = new HashMap<>();
	private String data = "";
	/**
	 * The http(s) link the download button opens. It is reset to empty whenever the latest
	 * candidate fails validation in _prepareDownloadTarget.
	 */
	private String downloadTargetUrl = "";

	private ArrayList<HashMap<String, Object>> mapp = new ArrayList<>();
	private ArrayList<HashMap<String, Object>> linkk = new ArrayList<>();

	private Intent i = new Intent();
	private Intent update_intent = new Intent();
	private RequestNetwork req;
	private RequestNetwork.RequestListener _req_request_listener;
	private RequestNetwork rns;
	private RequestNetwork.RequestListener _rns_request_listener;
	private DownloadEntryAdController downloadEntryAds;
	private CountDownTimer downloadButtonCountdown;
	private NativeAd downloadNativeAd;
	private LinearLayout native_ad_container;
	private LinearLayout download_countdown_container;
	private TextView download_countdown_number;
	private ProgressBar download_countdown_progress;
	/**
	 * Ensures the ad controller is created once per activity instance. It is also saved in the
	 * instance state, so a recreated activity skips the entry ads altogether.
	 */
	private boolean downloadEntryStarted = false;
	/**
	 * Main gate: content preparation, target preparation, the countdown and the click handler all
	 * wait until this is true.
	 */
	private boolean downloadEntryAdFlowFinished = false;
	/**
	 * When true, the five-second countdown is skipped and the button is shown at once.
	 */
	private boolean downloadEntryRewardEarned = false;
	/**
	 * True only between onResume and onPause; steps that change the visible page wait for it.
	 */
	private boolean downloadEntryHostResumed = false;
	/**
	 * Set by onDestroy and onBackPressed; the ad, countdown and target callbacks check it first
	 * and return, so late callbacks never touch a closing activity.
	 */
	private boolean downloadEntryDestroyed = false;
	private boolean downloadTargetReady = false;
	/**
	 * Prevents a second countdown timer while one is running; _completeDownloadCountdown also sets
	 * it.
	 */
	private boolean downloadCountdownStarted = false;
	/**
	 * Once true, later passes through _maybeStartDownloadCountdown skip straight to showing the
	 * button.
	 */
	private boolean downloadCountdownComplete = false;
	/**
	 * The first _continueDownloadPage call prepares content; later calls only resume the WebView.
	 * onPause uses the same flag to decide whether to pause it.
	 */
	private boolean downloadContentStarted = false;

	private LinearLayout linear1;
	private WebView webview1;
	private LinearLayout linear2;
	private LinearLayout linear12;
	private TextView textview6;
	private LinearLayout linear10;
	private EditText edittext_url2;
	private TextView textview3;
	private LinearLayout linear5;
	private TextView textview7;
	private Button button1;
	private EditText edittext_url1;
	private ImageView imageview1;

	private TimerTask tt;
	private TimerTask five6;
	private TimerTask t_v;
	private SharedPreferences sp;
	private AlertDialog.Builder dialogBuilder;
	private SharedPreferences ads;
	private SharedPreferences enc1;
	private SharedPreferences store;

	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		// Paired with leaveExclusivePage in onDestroy.
		PlaybackSessionManager.enterExclusivePage(this);
		setContentView(R.layout.download_aflam);
		initialize(_savedInstanceState);
		FirebaseApp.initializeApp(this);
		initializeLogic();
		// Must run after initializeLogic, which resets downloadEntryAdFlowFinished to false; in
		// the other order a restored state would be wiped out.
		_restoreDownloadEntryState(_savedInstanceState);
	}

	private void initialize(Bundle _savedInstanceState) {
		linear1 = findViewById(R.id.linear1);
		webview1 = findViewById(R.id.webview1);
		webview1.getSettings().setJavaScriptEnabled(true);
		webview1.getSettings().setSupportZoom(true);
		linear2 = findViewById(R.id.linear2);
		linear12 = findViewById(R.id.linear12);
		native_ad_container = findViewById(R.id.native_ad_container);
		textview6 = findViewById(R.id.textview6);
		linear10 = findViewById(R.id.linear10);
		edittext_url2 = findViewById(R.id.edittext_url2);
		textview3 = findViewById(R.id.textview3);
		linear5 = findViewById(R.id.linear5);
		textview7 = findViewById(R.id.textview7);
		download_countdown_container = findViewById(R.id.download_countdown_container);
		download_countdown_number = findViewById(R.id.download_countdown_number);
		download_countdown_progress = findViewById(R.id.download_countdown_progress);
		button1 = findViewById(R.id.button1);
		edittext_url1 = findViewById(R.id.edittext_url1);
		imageview1 = findViewById(R.id.imageview1);
		sp = getSharedPreferences("sp", Activity.MODE_PRIVATE);
		rns = new RequestNetwork(this);
		dialogBuilder = new AlertDialog.Builder(this);
		ads = getSharedPreferences("ads", Activity.MODE_PRIVATE);
		// Holds the expected certificate fingerprint under the key "ha", which the timer check
		// compares against.
		enc1 = getSharedPreferences("enc1", Activity.MODE_PRIVATE);
		store = getSharedPreferences("store", Activity.MODE_PRIVATE);
		req = new RequestNetwork(this);

		// This client adds nothing to the defaults; _getalllinks installs the sniffing client
		// before any page is loaded into this WebView.
		webview1.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView _param1, String _param2, Bitmap _param3) {
				super.onPageStarted(_param1, _param2, _param3);
			}

			@Override
			public void onPageFinished(WebView _param1, String _param2) {
				super.onPageFinished(_param1, _param2);
			}
		});

		// The click only acts after every gate passes; see _handleDownloadClick.
		button1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				_handleDownloadClick();
			}
		});

		_rns_request_listener = new RequestNetwork.RequestListener() {
			@Override
			public void onResponse(String _param1, String _param2, HashMap<String, Object> _param3) {

			}

			@Override
			public void onErrorResponse(String _param1, String _param2) {

			}
		};

		// Handles the raw page body requested by _fetchPageForLinks. The UI work is posted with
		// runOnUiThread, so it does not depend on which thread delivers the response.
		_req_request_listener = new RequestNetwork.RequestListener() {
			@Override
			public void onResponse(String _param1, String _param2, HashMap<String, Object> _param3) {
				data = _param2;

				Pattern m3u8Pattern = Pattern.compile("(?i)https?://[^\\s\"'<>]+\\.m3u8[^\"'<>\\s]*");
				Pattern mediaPattern = Pattern.compile("(?i)https?://[^\\s\"'<>]+\\.(?:mp4|mpd|webm)[^\"'<>\\s]*");
				Matcher m3u8Matcher = m3u8Pattern.matcher(data);
				String foundLink = "";
				if (m3u8Matcher.find()) {
					foundLink = m3u8Matcher.group(0).trim();
				} else {
					Matcher mediaMatcher = mediaPattern.matcher(data);
					if (mediaMatcher.find()) {
						foundLink = mediaMatcher.group(0).trim();
					}
				}

				final String _firstLink = foundLink;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// When neither pattern matches, nothing changes: no message is shown and
						// the button stays hidden.
						if (_firstLink.isEmpty() == false) {
							edittext_url2.setText(_firstLink);
							_useFoundLink();
						}
					}
				});
			}

			@Override
			public void onErrorResponse(String _param1, String _param2) {
				// A network failure only sets the status line; the target state is left untouched.
				textview6.setText("تعذر تجهيز رابط التحميل");
			}
		};
	}

	private void initializeLogic() {
		// The native ad loads independently of the entry flow and the countdown.
		_loadDownloadNativeAd();
		downloadUnlocked = false;
		downloadEntryAdFlowFinished = false;
		downloadTargetReady = false;
		downloadCountdownStarted = false;
		button1.setVisibility(View.GONE);
		download_countdown_container.setVisibility(View.GONE);
		// The maximum equals the countdown length in milliseconds, so elapsed milliseconds can be
		// used directly as progress.
		download_countdown_progress.setMax(5000);
		download_countdown_progress.setProgress(0);
		button1.setText(getString(R.string.download_now));
		button1.setTextColor(0xFFFFFFFF);
		button1.setBackgroundResource(R.drawable.ako_download_button);
		textview3.setTextColor(0xFFE3E0F8);
		textview7.setTextColor(0xFFC2C6D6);
		textview3.setText(getString(R.string.download_ready));
		textview7.setText(getString(R.string.download_tap_continue));
		// Ad-free users get the premium wording here; their countdown is skipped later in
		// _maybeStartDownloadCountdown.
		if (HostingSubscriptionManager.isAdFreeActive(this)) {
			downloadUnlocked = true;
			textview3.setText(getString(R.string.download_premium_ready));
			textview7.setText(getString(R.string.download_tap_continue));
		}
		// The check is scheduled only when the stored store value is "tvbox". It fires once, 1500
		// ms later, on the Timer thread, and its body hops to the UI thread.
		if (store.getString("store", "").equals("tvbox")) {
			tt = new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Close the app unless package name and signing certificate hash match the stored values
							t1 = getApplicationContext().getPackageName();
							if (t1.equals("com.caldetix.pro")) {
								try {
									PackageInfo info = getApplicationContext().getPackageManager()
											.getPackageInfo(t1, PackageManager.GET_SIGNATURES);
									for (Signature signature : info.signatures) {
										// "SHA" selects SHA-1. Each digest byte becomes two
										// lowercase hex digits joined by colons, so bytes 0x0a,
										// 0xff give "0a:ff". With several signatures, t2 keeps the
										// digest of the last one.
										MessageDigest md = MessageDigest.getInstance("SHA");
										md.update(signature.toByteArray());
										byte[] digest = md.digest();
										StringBuilder toRet = new StringBuilder();
										for (int i = 0; i < digest.length; i++) {
											if (i != 0)
												toRet.append(":");
											int b = digest[i] & 0xff;
											String hex = Integer.toHexString(b);
											if (hex.length() == 1)
												toRet.append("0");
											toRet.append(hex);
										}
										t2 = toRet.toString();
									}
								} catch (PackageManager.NameNotFoundException e1) {
									t2 = "error";
								} catch (NoSuchAlgorithmException e) {
									t2 = "error";
								} catch (Exception e) {
									t2 = "error";
								}
								// The empty branch means a match and the activity stays open. A
								// mismatch, or a different package name, closes every activity in
								// the task with finishAffinity.
								if (t2.equals(enc1.getString("ha", ""))) {

								} else {
									finishAffinity();
								}
							} else {
								finishAffinity();
							}
						}
					});
				}
			};
			_timer.schedule(tt, (int) (1500));
		}
	}

	private void _prepareDownloadContent() {
		// Key priority here is download_link, url, link; _fetchPageForLinks reads the same extras
		// in a different order.
		String contentLink = _firstIntentExtra("download_link", "url", "link");
		// Extraction is forced either by a boolean extra or by the string extra "1"; otherwise a
		// few fixed host substrings in the link trigger it.
		boolean shouldExtract = getIntent().getBooleanExtra("extract_download_page", false)
				|| "1".equals(_firstIntentExtra("extract_download_page"));
		boolean isArabicToons = contentLink.contains("https://www.arabic-toons.com/");
		boolean isAsd = contentLink.contains("https://m.asd.ink/asd.php?url=");
		boolean isVidTube = contentLink.contains("https://vidtube.pro/d/");
		boolean isKnownAko = contentLink.contains(".alooytv4.xyz/");

		// The extraction path writes the link into edittext_url1, which _getalllinks reads. The
		// direct path passes the link to validation unchanged.
		if (shouldExtract || isArabicToons || isAsd || isVidTube || isKnownAko) {
			button1.setVisibility(View.GONE);
			edittext_url1.setText(contentLink);
			_getalllinks();
		} else {
			_prepareDownloadTarget(contentLink);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// onStart runs on every return to the foreground; after the first time,
		// _startDownloadEntryAds only continues the page.
		_startDownloadEntryAds();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is set before continuing so that _continueDownloadPage passes its resumed
		// check.
		downloadEntryHostResumed = true;
		if (downloadEntryAds != null) {
			downloadEntryAds.onResume();
		}
		_continueDownloadPage();
	}

	@Override
	protected void onPause() {
		downloadEntryHostResumed = false;
		if (downloadEntryAds != null) {
			downloadEntryAds.onPause();
		}
		// The WebView is paused only once content has started, mirroring the resume in
		// _continueDownloadPage.
		if (downloadContentStarted && webview1 != null) {
			webview1.onPause();
		}
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only the started and reward flags are saved. A recreated activity therefore resolves the
		// target again and reruns the countdown unless the reward was earned.
		outState.putBoolean("ako_download_entry_started", downloadEntryStarted);
		outState.putBoolean("ako_download_entry_reward", downloadEntryRewardEarned);
		super.onSaveInstanceState(outState);
	}

	private void _handleDownloadClick() {
		// Every gate is checked again at click time, because the button can still be on screen
		// after the state has changed, for example while the activity is paused.
		if (downloadEntryDestroyed
				|| isFinishing()
				|| isDestroyed()
				|| !downloadEntryAdFlowFinished
				|| !downloadCountdownComplete
				|| !downloadEntryHostResumed
				|| !downloadTargetReady) {
			return;
		}
		// Clicks are ignored while an entry ad or a player interstitial is on screen.
		if ((downloadEntryAds != null && downloadEntryAds.isShowing())
				|| PlayerAdManager.isInterstitialShowing(this)) {
			return;
		}
		_openDownloadInExternalBrowser();
	}

	private void _finishDownloadEntryAdFlow() {
		// Marks the ad flow done and immediately tries to move the page forward;
		// _continueDownloadPage still waits for onResume if the activity is not resumed.
		if (downloadEntryDestroyed) {
			return;
		}
		downloadEntryAdFlowFinished = true;
		_continueDownloadPage();
	}

	/**
	 * Reached from _continueDownloadPage, _prepareDownloadTarget and the reward callback. Each
	 * call either returns early, completes immediately, or starts the timer exactly once.
	 */
	private void _maybeStartDownloadCountdown() {
		if (downloadEntryDestroyed || isFinishing() || isDestroyed()
				|| !downloadEntryHostResumed
				|| !downloadEntryAdFlowFinished
				|| !downloadTargetReady) {
			return;
		}

		// A reward, an active ad-free state or an earlier completion all skip the timer.
		if (downloadEntryRewardEarned
				|| HostingSubscriptionManager.isAdFreeActive(this)
				|| downloadCountdownComplete) {
			_completeDownloadCountdown();
			return;
		}

		// Started but not complete means a timer is already counting.
		if (downloadCountdownStarted) {
			return;
		}
		downloadCountdownStarted = true;
		button1.setVisibility(View.GONE);
		button1.setEnabled(false);
		download_countdown_container.setAlpha(1f);
		download_countdown_container.setVisibility(View.VISIBLE);
		download_countdown_progress.setProgress(0);
		download_countdown_number.setText("5");
		textview3.setText(getString(R.string.download_countdown_title));
		textview7.setText(getString(R.string.download_countdown_seconds, 5));
		if (downloadButtonCountdown != null) {
			downloadButtonCountdown.cancel();
		}
		// Five seconds in total, ticking once per second.
		downloadButtonCountdown = new CountDownTimer(5000L, 1000L) {
			@Override
			public void onTick(long millisUntilFinished) {
				if (downloadEntryDestroyed || isFinishing() || isDestroyed()) {
					cancel();
					return;
				}
				// For example, 3987 ms left gives ceil(3.987) = 4 and progress 1013. The lower
				// bound of 1 keeps the digit from reading 0 on the last tick before onFinish.
				int remaining = (int) Math.max(1, Math.ceil(millisUntilFinished / 1000.0));
				int progress = (int) Math.min(5000L, Math.max(0L, 5000L - millisUntilFinished));
				download_countdown_number.setText(String.valueOf(remaining));
				download_countdown_progress.setProgress(progress);
				textview7.setText(getString(R.string.download_countdown_seconds, remaining));
				// Each tick plays a short scale-up pop; the previous animation is cancelled first
				// so animations do not stack.
				download_countdown_number.animate().cancel();
				download_countdown_number.setScaleX(0.86f);
				download_countdown_number.setScaleY(0.86f);
				download_countdown_number.animate().scaleX(1f).scaleY(1f).setDuration(180).start();
			}

			@Override
			public void onFinish() {
				_completeDownloadCountdown();
			}
		}.start();
	}

	private void _completeDownloadCountdown() {
		if (downloadEntryDestroyed || isFinishing() || isDestroyed()) {
			return;
		}
		// The flags are set even when the UI is not ready. When the gates later pass,
		// _maybeStartDownloadCountdown sees completion and calls this again to show the button.
		downloadCountdownStarted = true;
		downloadCountdownComplete = true;
		downloadUnlocked = true;
		if (downloadButtonCountdown != null) {
			downloadButtonCountdown.cancel();
			downloadButtonCountdown = null;
		}
		// The button is revealed only when the activity is resumed, the target is ready and the ad
		// flow has finished.
		if (downloadEntryHostResumed && downloadTargetReady && downloadEntryAdFlowFinished) {
			download_countdown_container.animate().cancel();
			download_countdown_container.setVisibility(View.GONE);
			download_countdown_progress.setProgress(5000);
			download_countdown_number.setText("✓");
			textview3.setText(getString(R.string.download_ready));
			textview7.setText(getString(R.string.download_tap_continue));
			button1.setText(getString(R.string.download_now));
			button1.setAlpha(1f);
			button1.setTranslationY(0f);
			button1.setVisibility(View.VISIBLE);
			button1.setEnabled(true);
		}
	}

	private void _startDownloadEntryAds() {
		if (downloadEntryDestroyed || isFinishing() || isDestroyed()) {
			return;
		}
		// Second and later onStart calls land here.
		if (downloadEntryStarted) {
			_continueDownloadPage();
			return;
		}

		// Set before the controller exists, so re-entry cannot create a second controller.
		downloadEntryStarted = true;
		downloadEntryAds = new DownloadEntryAdController(this, new DownloadEntryAdController.Listener() {
			@Override
			public void onRewardEarned() {
				if (downloadEntryDestroyed || isFinishing() || isDestroyed()) {
					return;
				}
				downloadEntryRewardEarned = true;
				// A reward that arrives before the flow finishes is only recorded, and onFinished
				// continues later. A reward after the finish goes straight to the countdown check,
				// which then completes at once if the other gates pass.
				if (downloadEntryAdFlowFinished) {
					_maybeStartDownloadCountdown();
				}
			}

			@Override
			public void onFinished(boolean rewardEarned) {
				if (downloadEntryDestroyed || isFinishing() || isDestroyed()) {
					return;
				}
				// The OR keeps a reward already reported through onRewardEarned, even if
				// onFinished reports false.
				downloadEntryRewardEarned = downloadEntryRewardEarned || rewardEarned;
				_finishDownloadEntryAdFlow();
			}
		});
		downloadEntryAds.start();
	}

	private void _continueDownloadPage() {
		if (downloadEntryDestroyed || isFinishing() || isDestroyed()
				|| !downloadEntryAdFlowFinished
				|| !downloadEntryHostResumed) {
			return;
		}
		// While the controller is still showing an ad, the method waits; a later onResume or
		// finish callback calls it again.
		if (downloadEntryAds != null && downloadEntryAds.isShowing()) {
			return;
		}
		if (!downloadContentStarted) {
			downloadContentStarted = true;
			_prepareDownloadContent();
		} else if (webview1 != null) {
			webview1.onResume();
		}
		_maybeStartDownloadCountdown();
	}

	private void _restoreDownloadEntryState(Bundle savedInstanceState) {
		// A restored start implies the ads already ran, so the ad flow is treated as finished.
		if (savedInstanceState != null && savedInstanceState.getBoolean("ako_download_entry_started", false)) {
			downloadEntryStarted = true;
			downloadEntryAdFlowFinished = true;
			downloadEntryRewardEarned = savedInstanceState.getBoolean("ako_download_entry_reward", false);
		}
	}

	private void _loadDownloadNativeAd() {
		try {
			if (native_ad_container == null) {
				return;
			}
			// The container stays hidden until an ad actually loads; ad-free users never see it.
			native_ad_container.setVisibility(View.GONE);
			if (HostingSubscriptionManager.isAdFreeActive(this)) {
				return;
			}
			// Loading waits for the startup callback and is dropped if the SDK is not ready or the
			// activity is finishing.
			AdsStartupManager.ensureReady(this, ready -> {
				if (!ready || isFinishing()) {
					return;
				}
				_loadDownloadNativeAdNow();
			});
		} catch (Exception ignored) {
		}
	}

	private void _loadDownloadNativeAdNow() {
		String adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
		_loadDownloadNativeAdUnit(adUnitId);
	}

	private void _loadDownloadNativeAdUnit(String adUnitId) {
		try {
			if (adUnitId == null || adUnitId.trim().isEmpty()) {
				return;
			}
			AdLoader adLoader = new AdLoader.Builder(this, adUnitId)
					.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
						@Override
						public void onNativeAdLoaded(NativeAd loadedAd) {
							// An ad that arrives after teardown is destroyed at once instead of
							// being kept.
							if (isDestroyed() || isFinishing()) {
								loadedAd.destroy();
								return;
							}
							// The previous ad is destroyed before it is replaced, so at most one
							// native ad is held.
							if (downloadNativeAd != null) {
								downloadNativeAd.destroy();
							}
							downloadNativeAd = loadedAd;
							NativeAdView adView = (NativeAdView) getLayoutInflater()
									.inflate(R.layout.native_download_ad, null);
							_populateDownloadNativeAd(loadedAd, adView);
							// The old view is removed first, so the container holds a single ad
							// view.
							native_ad_container.removeAllViews();
							native_ad_container.addView(adView);
							native_ad_container.setVisibility(View.VISIBLE);
						}
					})
					.withAdListener(new AdListener() {
						@Override
						public void onAdFailedToLoad(LoadAdError loadAdError) {
							if (native_ad_container != null) {
								native_ad_container.setVisibility(View.GONE);
							}
						}
					})
					.withNativeAdOptions(new NativeAdOptions.Builder().build())
					.build();
			adLoader.loadAd(new AdRequest.Builder().build());
		} catch (Throwable e) {
			if (native_ad_container != null) {
				native_ad_container.setVisibility(View.GONE);
			}
		}
	}

	private void _populateDownloadNativeAd(NativeAd nativeAd, NativeAdView adView) {
		TextView headline = adView.findViewById(R.id.native_ad_headline);
		TextView body = adView.findViewById(R.id.native_ad_body);
		Button callToAction = adView.findViewById(R.id.native_ad_call_to_action);

		// The headline and body fall back to string resources when the ad lacks them. The body
		// fallback keeps the visibility set in the layout.
		headline.setText(nativeAd.getHeadline() == null ? getString(R.string.download_native_ad_headline)
				: nativeAd.getHeadline());
		if (nativeAd.getBody() != null) {
			body.setText(nativeAd.getBody());
			body.setVisibility(View.VISIBLE);
		} else {
			body.setText(getString(R.string.download_native_ad_body));
		}
		if (nativeAd.getCallToAction() != null) {
			callToAction.setText(nativeAd.getCallToAction());
		}

		// The asset views are registered before setNativeAd so the SDK binds clicks and
		// impressions to them.
		adView.setHeadlineView(headline);
		adView.setBodyView(body);
		adView.setCallToActionView(callToAction);
		adView.setNativeAd(nativeAd);
	}

	@Override
	protected void onDestroy() {
		// Set first, so callbacks that arrive during teardown return early.
		downloadEntryDestroyed = true;
		downloadEntryHostResumed = false;
		if (downloadEntryAds != null) {
			downloadEntryAds.destroy();
		}
		// Also stops the pending signature check if it has not fired yet.
		_timer.cancel();
		webview1.destroy();
		PlaybackSessionManager.leaveExclusivePage(this);
		if (downloadButtonCountdown != null) {
			downloadButtonCountdown.cancel();
			downloadButtonCountdown = null;
		}
		if (downloadNativeAd != null) {
			downloadNativeAd.destroy();
			downloadNativeAd = null;
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back presses are ignored while an ad is on screen.
		if ((downloadEntryAds != null && downloadEntryAds.isShowing())
				|| PlayerAdManager.isInterstitialShowing(this)) {
			return;
		}
		// Mirrors onDestroy's flags, so pending ad and countdown callbacks stop before finish
		// takes effect.
		downloadEntryDestroyed = true;
		downloadEntryHostResumed = false;
		if (downloadEntryAds != null) {
			downloadEntryAds.destroy();
		}
		finish();
	}

	/**
	 * Builds a rounded background with a stroke and sets elevation. Color.parseColor throws
	 * IllegalArgumentException on unparseable strings, and the doubles are truncated to int
	 * pixels, so 12.7 becomes 12.
	 */
	public void _style_2(final View _view, final double _radius, final double _shadow, final double _stroke, final String _stroke_color, final String _color) {
    android.graphics.drawable.GradientDrawable gg = new android.graphics.drawable.GradientDrawable();
gg.setColor(Color.parseColor(_color));
gg.setCornerRadius((int)_radius);
gg.setStroke((int) _stroke, Color.parseColor(_stroke_color));
_view.setBackground(gg);
_view.setElevation((int)_shadow);
}

/**
 * At rest the stroke is drawn in the fill colour, so only the pressed state shows _StrokeColor at
 * width _strokecliced. The listener returns false, so click listeners still receive the touch.
 */
public void _max_line(final View _view, final String _StrokeColor, final String _color, final String _rippleColor, final double _CornerRadius, final double _stroke, final double _strokecliced) {
    _view.setBackground(new GradientDrawable() {
      // getIns lets the anonymous GradientDrawable subclass configure itself within one chained
      // expression.
      public GradientDrawable getIns(int a, int b, int c, int d) {
        this.setCornerRadius(a);
        this.setStroke(b, c);
        this.setColor(d);
        return this;
      }

    }
    .getIns((int)_CornerRadius, (int)_stroke, Color.parseColor(_color), Color.parseColor(_color)));
    _view.setOnTouchListener(new View.OnTouchListener() { public boolean onTouch(View v, MotionEvent event) { int action=event.getAction(); if (action == MotionEvent.ACTION_DOWN) { _view.setBackground(new GradientDrawable() {
      public GradientDrawable getIns(int a, int b, int c, int d) {
        this.setCornerRadius(a);
        this.setStroke(b, c);
        this.setColor(d);
        return this;
      }

    }
    .getIns((int)_CornerRadius, (int)_strokecliced, Color.parseColor(_StrokeColor), Color.parseColor(_color)));
} else if (action == MotionEvent.ACTION_UP) { _view.setBackground(new GradientDrawable() {
public GradientDrawable getIns(int a, int b, int c, int d) {
this.setCornerRadius(a);
this.setStroke(b, c);
this.setColor(d);
return this;
}

}
.getIns((int)_CornerRadius, (int)_stroke, Color.parseColor(_color), Color.parseColor(_color)));
} return false; } });
}

	private void _openDownloadInExternalBrowser() {
		// Null-safe trim; only http and https links are opened.
		String url = downloadTargetUrl == null ? "" : downloadTargetUrl.trim();
		if (!url.startsWith("https://") && !url.startsWith("http://")) {
			Toast.makeText(this, "رابط التحميل غير جاهز", Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// CATEGORY_BROWSABLE limits the query to activities that accept web links.
			browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
			browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

			String selectedBrowser = "";
			List<ResolveInfo> browsers = getPackageManager().queryIntentActivities(browserIntent,
					PackageManager.MATCH_DEFAULT_ONLY);
			// The outer loop walks the preference list, so an earlier entry wins regardless of the
			// order the package manager returns.
			String[] preferredBrowsers = new String[] {"com.android.chrome", "com.google.android.apps.chrome",
					"com.sec.android.app.sbrowser", "org.mozilla.firefox", "com.microsoft.emmx",
					"com.brave.browser", "com.opera.browser", "com.android.browser"};
			for (String preferred : preferredBrowsers) {
				for (ResolveInfo browser : browsers) {
					if (browser.activityInfo != null && preferred.equals(browser.activityInfo.packageName)) {
						selectedBrowser = preferred;
						break;
					}
				}
				if (!selectedBrowser.isEmpty()) {
					break;
				}
			}

			// The fallback takes the first resolved activity that is not from this app, so the
			// link never loops back into it.
			if (selectedBrowser.isEmpty()) {
				for (ResolveInfo browser : browsers) {
					if (browser.activityInfo == null || getPackageName().equals(browser.activityInfo.packageName)) {
						continue;
					}
					selectedBrowser = browser.activityInfo.packageName;
					break;
				}
			}

			if (selectedBrowser.isEmpty()) {
				Toast.makeText(this, "لا يوجد متصفح خارجي متاح", Toast.LENGTH_LONG).show();
				return;
			}
			// setPackage pins the chosen browser, so no chooser is shown.
			browserIntent.setPackage(selectedBrowser);
			startActivity(browserIntent);
		} catch (Throwable e) {
			Toast.makeText(this, "تعذر فتح صفحة التحميل في المتصفح", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Both _useFoundLink and _play_link read edittext_url2, so that field carries the found link
	 * from extraction into target preparation.
	 */
	public void _useFoundLink() {
		_prepareDownloadTarget(edittext_url2.getText().toString());
	}

	private void _prepareDownloadTarget(String rawUrl) {
		// Candidates that arrive before the ad flow has finished are dropped, not queued.
		if (downloadEntryDestroyed || isFinishing() || isDestroyed() || !downloadEntryAdFlowFinished) {
			return;
		}
		String cleanUrl = rawUrl == null ? "" : rawUrl.trim().replace("#038;", "&");
		// An invalid candidate clears the previous target, so the button cannot open a stale link.
		if (!cleanUrl.startsWith("https://") && !cleanUrl.startsWith("http://")) {
			downloadTargetUrl = "";
			downloadTargetReady = false;
			textview6.setText("تعذر تجهيز رابط التحميل");
			button1.setVisibility(View.GONE);
			return;
		}
		downloadTargetUrl = cleanUrl;
		downloadTargetReady = true;
		edittext_url2.setText(cleanUrl);
		textview6.setText("رابط التحميل جاهز");
		// A valid target may start the countdown immediately.
		_maybeStartDownloadCountdown();
	}

	private String _firstIntentExtra(String... keys) {
		if (keys == null) {
			return "";
		}
		for (String key : keys) {
			try {
				String value = getIntent().getStringExtra(key);
				if (value != null && !value.trim().isEmpty() && !"null".equalsIgnoreCase(value.trim())) {
					return value.trim();
				}
			} catch (Throwable ignored) {
			}
		}
		return "";
	}

	/**
	 * Applies the same rule: trimmed values that are empty or the literal "null" are skipped.
	 */
	private void _putHeaderIfPresent(HashMap<String, Object> headers, String key, String value) {
		if (headers == null || key == null || value == null) {
			return;
		}
		String clean = value.trim();
		if (!clean.isEmpty() && !"null".equalsIgnoreCase(clean)) {
			headers.put(key, clean);
		}
	}

	private HashMap<String, Object> _incomingPageHeaders(String targetUrl) {
		HashMap<String, Object> headers = new HashMap<>();
		// page_headers_json takes precedence. The other JSON extras and the single-header extras
		// are consulted only when it is absent.
		String mapped = _firstIntentExtra("page_headers_json");
		boolean noPageHeaders = mapped.isEmpty();
		if (noPageHeaders) {
			mapped = _firstIntentExtra("headers_json", "http_headers", "request_headers");
		}
		if (!mapped.isEmpty()) {
			try {
				JSONObject json = new JSONObject(mapped);
				Iterator<String> keys = json.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					// optString turns non-string JSON values into text. Invalid JSON is ignored,
					// leaving whatever headers were already added.
					_putHeaderIfPresent(headers, key, json.optString(key, ""));
				}
			} catch (Throwable ignored) {
			}
		}
		// Individual header extras are only used when no page_headers_json was given
		if (noPageHeaders) {
			// These are put after the JSON entries, so they replace JSON keys with exactly the
			// same name, such as "User-Agent".
			_putHeaderIfPresent(headers, "User-Agent",
					_firstIntentExtra("user_agent", "useragent", "userAgent", "agent"));
			_putHeaderIfPresent(headers, "Referer",
					_firstIntentExtra("referer", "referrer"));
			_putHeaderIfPresent(headers, "Origin",
					_firstIntentExtra("origin"));
			_putHeaderIfPresent(headers, "Cookie",
					_firstIntentExtra("cookie", "cookies"));
			_putHeaderIfPresent(headers, "Authorization",
					_firstIntentExtra("authorization", "auth"));
		}
		// containsKey is case-sensitive, so a lower-case "cookie" key from JSON does not stop the
		// CookieManager cookie from being added under "Cookie".
		if (!headers.containsKey("Cookie") && targetUrl != null && !targetUrl.trim().isEmpty()) {
			try {
				_putHeaderIfPresent(headers, "Cookie", CookieManager.getInstance().getCookie(targetUrl));
			} catch (Throwable ignored) {
			}
		}
		return headers;
	}

	private Map<String, String> _navigationHeaders(String url, String targetUrl, Map<String, String> pageHeaders) {
		Map<String, String> headers = new HashMap<>(pageHeaders);
		String host = Uri.parse(url).getHost();
		if (host == null || !host.equalsIgnoreCase(Uri.parse(targetUrl).getHost())) {
			headers.keySet().removeIf(key -> key.equalsIgnoreCase("Cookie") || key.equalsIgnoreCase("Authorization"));
		}
		return headers;
	}

	private boolean _looksLikeMediaUrl(String value) {
		if (value == null) {
			return false;
		}
		String lower = value.trim().toLowerCase(Locale.US);
		if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
			return false;
		}
		return lower.contains(".mp4") || lower.contains(".m3u8") || lower.contains(".webm")
				|| lower.contains(".mpd");
	}

	/**
	 * Synchronized because it is called from the JavaScript bridge thread, the WebView request
	 * thread and the UI thread. Only the first accepted URL is used.
	 */
	private synchronized void _acceptMediaUrl(String url, boolean[] foundHolder) {
		if (url == null || foundHolder == null || foundHolder.length == 0
				|| foundHolder[0] || !_looksLikeMediaUrl(url)) {
			return;
		}
		// The flag is set before the UI work is posted, so later candidates are rejected at once.
		foundHolder[0] = true;
		String mediaUrl = url.trim();
		String forcedMediaProtocol = _firstIntentExtra("media_protocol").trim().toLowerCase(Locale.US);
		if (forcedMediaProtocol.equals("http") && mediaUrl.startsWith("https://")) {
			mediaUrl = "http://" + mediaUrl.substring("https://".length());
		} else if (forcedMediaProtocol.equals("https") && mediaUrl.startsWith("http://")) {
			mediaUrl = "https://" + mediaUrl.substring("http://".length());
		}
		final String finalMediaUrl = mediaUrl;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				edittext_url2.setText(finalMediaUrl);
				_play_link();
			}
		});
	}

	/**
	 * Order of attempts: a target that is already a media URL is used directly. Otherwise the page
	 * is loaded with the incoming headers and navigations and subresource requests are watched.
	 * Once the page finishes, a JS scan runs, and if nothing is found after 900 ms,
	 * _fetchPageForLinks fetches the raw page and searches it with regexes.
	 */
	public void _getalllinks() {
		button1.setVisibility(View.GONE);
		String targetUrl = edittext_url1.getText().toString().trim();
		// A blank source puts a prompt into the result field and loads nothing.
		if (targetUrl.length() == 0) {
			edittext_url2.setText(getString(R.string.download_enter_source_url));

			return;
		}
		webview1.getSettings().setJavaScriptEnabled(true);
		webview1.getSettings().setDomStorageEnabled(true);
		webview1.getSettings().setAllowFileAccess(false);
		webview1.getSettings().setMediaPlaybackRequiresUserGesture(false);
		// Header values are converted to strings for WebView.loadUrl, skipping null keys and
		// values.
		Map<String, Object> headerValues = _incomingPageHeaders(targetUrl);
		final Map<String, String> pageHeaders = new HashMap<>();
		for (Map.Entry<String, Object> entry : headerValues.entrySet()) {
			if (entry.getKey() != null && entry.getValue() != null) {
				pageHeaders.put(entry.getKey(), String.valueOf(entry.getValue()));
			}
		}
		String userAgent = pageHeaders.get("User-Agent");
		// Without an incoming User-Agent, a fixed mobile browser string is used.
		if (userAgent == null || userAgent.trim().isEmpty()) {
			userAgent = "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 "
					+ "(KHTML, like Gecko) Chrome/127.0.0.0 Mobile Safari/537.36";
		}
		webview1.getSettings().setUserAgentString(userAgent);
		// A one-element array acts as a mutable flag shared by the bridge, the client callbacks
		// and the delayed fallback.
		final boolean[] found = new boolean[] {false};
		Object mediaBridge = new Object() {
			@JavascriptInterface
			public void onFound(String url) {
				_acceptMediaUrl(url, found);
			}
		};
		// The name must match the AndroidBridge object used by the injected script.
		webview1.addJavascriptInterface(mediaBridge, "AndroidBridge");
		
		webview1.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				if (request == null || request.getUrl() == null) {
					return false;
				}
				String requestUrl = request.getUrl().toString();
				// A navigation to a media URL is cancelled by returning true and is captured
				// instead.
				if (_looksLikeMediaUrl(requestUrl)) {
					_acceptMediaUrl(requestUrl, found);
					return true;
				}
				// Main-frame http(s) navigations are reloaded through routeSource with the same
				// headers, so the headers apply to every page of the chain, not only the first;
				// Cookie and Authorization only on the target's own host.
				if (request.isForMainFrame()
						&& (requestUrl.startsWith("http://") || requestUrl.startsWith("https://"))) {
					view.loadUrl(
							com.caldetix.pro.AkoV2EndpointRegistry.routeSource(requestUrl),
							_navigationHeaders(requestUrl, targetUrl, pageHeaders));
					return true;
				}
				return false;
			}

			// The older string overload cannot tell frames apart, so it reroutes every http(s)
			// navigation.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (_looksLikeMediaUrl(url)) {
					_acceptMediaUrl(url, found);
					return true;
				}
				if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
					view.loadUrl(
							com.caldetix.pro.AkoV2EndpointRegistry.routeSource(url),
							_navigationHeaders(url, targetUrl, pageHeaders));
					return true;
				}
				return false;
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
				try {
					if (request != null && request.getUrl() != null) {
						_acceptMediaUrl(request.getUrl().toString(), found);
					}
				} catch (Throwable ignored) {
				}
				return super.shouldInterceptRequest(view, request);
			}

			@Override
			public void onPageFinished(WebView _param1, String _param2) {
				super.onPageFinished(_param1, _param2);
				// Once a link has been found, no scan is run.
				if (found[0]) {
					return;
				}
				String selector = _firstIntentExtra("media_source_selector");
				if (selector.trim().isEmpty()) {
					selector = "video,source,a[href]";
				}
				String js = "(function(){try{function n(u){try{if(u&&window.AndroidBridge)"
						+ "AndroidBridge.onFound(String(u));}catch(e){}}"
						+ "document.querySelectorAll(" + JSONObject.quote(selector)
						+ ").forEach(function(v){n(v.src);n(v.currentSrc);"
						+ "if(v.href&&/\\.(m3u8|mp4|webm|mpd)(\\?|#|$)/i.test(v.href))n(v.href);});"
						+ "if(window.performance&&performance.getEntriesByType){"
						+ "performance.getEntriesByType('resource').forEach(function(e){n(e.name);});}"
						+ "}catch(e){}})();";
				_param1.evaluateJavascript(js, null);
				// The 900 ms delay gives bridge calls time to arrive; the raw fetch runs only if
				// nothing has been found by then.
				_param1.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!found[0]) {
							_fetchPageForLinks();
						}
					}
				}, 900);
			}
		});
		found[0] = false;
		// A source that is already a media URL bypasses the WebView entirely.
		if (_looksLikeMediaUrl(targetUrl)) {
			_acceptMediaUrl(targetUrl, found);
		} else {
			// Loads the URL that routeSource returns for the target, not the target itself, with
			// the incoming headers.
			webview1.loadUrl(
					com.caldetix.pro.AkoV2EndpointRegistry.routeSource(targetUrl),
					pageHeaders);
		}
		
	}

	public void _fetchPageForLinks() {
		// The key order starts with url, unlike _prepareDownloadContent. The URL is fetched as is,
		// without routeSource.
		String targetUrl = _firstIntentExtra("url", "download_link", "link");
		// Headers are built for the same URL, and the response goes to _req_request_listener.
		map = _incomingPageHeaders(targetUrl);
		req.setHeaders(map);
		req.startRequestNetwork("GET", targetUrl, "", _req_request_listener);
	}

	public void _play_link() {
		_prepareDownloadTarget(edittext_url2.getText().toString());
	}

	public String _Encode(final String _decoded) {
		// Base64.DEFAULT inserts line breaks. On failure it returns text beginning "Error : "
		// instead of throwing.
		try{ return android.util.Base64.encodeToString(_decoded.getBytes("UTF-8"), android.util.Base64.DEFAULT);
}catch(Exception e){return "Error : "+e.toString(); }
	}

	@Deprecated
	public void showMessage(String _s) {
		Toast.makeText(getApplicationContext(), _s, Toast.LENGTH_SHORT).show();
	}

	@Deprecated
	public int getLocationX(View _v) {
		int _location[] = new int[2];
		_v.getLocationInWindow(_location);
		return _location[0];
	}

	@Deprecated
	public int getLocationY(View _v) {
		int _location[] = new int[2];
		_v.getLocationInWindow(_location);
		return _location[1];
	}

	@Deprecated
	public int getRandom(int _min, int _max) {
		Random random = new Random();
		// Both ends are inclusive: 1 and 6 give nextInt(6) + 1, which is 1 to 6. _max below _min
		// makes the bound non-positive, and nextInt throws.
		return random.nextInt(_max - _min + 1) + _min;
	}

	@Deprecated
	public ArrayList<Double> getCheckedItemPositionsToArray(ListView _list) {
		ArrayList<Double> _result = new ArrayList<Double>();
		SparseBooleanArray _arr = _list.getCheckedItemPositions();
		// Only positions whose value is true are collected, returned as doubles.
		for (int _iIdx = 0; _iIdx < _arr.size(); _iIdx++) {
			if (_arr.valueAt(_iIdx))
				_result.add((double)_arr.keyAt(_iIdx));
		}
		return _result;
	}

	@Deprecated
	public float getDip(int _input) {
		// At density 2.0, an input of 16 returns 32.0 pixels.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, _input, getResources().getDisplayMetrics());
	}

	@Deprecated
	public int getDisplayWidthPixels() {
		return getResources().getDisplayMetrics().widthPixels;
	}

	@Deprecated
	public int getDisplayHeightPixels() {
		return getResources().getDisplayMetrics().heightPixels;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Configuration changes are handled in place and forwarded to PlayerAdManager.
		PlayerAdManager.onHostConfigurationChanged(this);
	}
}
