/*
 * Hosts a radio player screen: a tabbed ViewPager whose page positions come from which tabs the
 * app config defines, a full-screen fragment container that can cover the pager, a bottom play bar
 * with volume controls, and a stereo level meter. Playback itself lives in PlayFragment's BASS
 * stream; this activity mirrors that stream's state into a media session, an ongoing notification,
 * Bluetooth metadata or car-mode broadcasts, and relays media-button commands back to
 * PlayFragment. At startup it either cycles config-supplied image banners on a background thread
 * or, when there are none, falls back to a Mobile Ads banner. Tab indices are static and must be
 * set by configureTabIndices before the pager adapter is built, because the adapter, tab icons,
 * titles and back navigation all compare positions against them.
 */
package com.telvenia.radioxdevel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.tabs.TabLayout;
import com.un4seen.bass.BASS;
import com.telvenia.radiomusicacademy.R;
import com.telvenia.radioxdevel.fragments.CategoryListFragment;
import com.telvenia.radioxdevel.fragments.ContactFragment;
import com.telvenia.radioxdevel.fragments.FavoritesFragment;
import com.telvenia.radioxdevel.fragments.FrequencyFragment;
import com.telvenia.radioxdevel.fragments.InfoFragment;
import com.telvenia.radioxdevel.fragments.PhotoFragment;
import com.telvenia.radioxdevel.fragments.MediaWrapperFragment;
import com.telvenia.radioxdevel.fragments.MenuFragment;
import com.telvenia.radioxdevel.fragments.MenuWrapperFragment;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.fragments.ChartWrapperFragment;
import com.telvenia.radioxdevel.fragments.SettingsFragment;
import com.telvenia.radioxdevel.fragments.TrackFragment;
import com.telvenia.radioxdevel.model.AppConfig;
import com.telvenia.radioxdevel.model.AppConfig2;
import com.telvenia.radioxdevel.model.Banner;
import com.telvenia.radioxdevel.model.Song;
import com.telvenia.radioxdevel.model.ThemeColors;
import com.telvenia.radioxdevel.utils.AppUtils;
import com.telvenia.radioxdevel.utils.MyOneSignal;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements PlaybackController
{
	public static final String TAG = MainActivity.class.getSimpleName();
	/**
	 * Default for shouldAutoPlay when the preference is unset; defaultMeter is initialised from
	 * it, so both the autoplay and meter settings default to on.
	 */
	private static final Boolean defaultAutoplay = true;
    private static final Boolean defaultMeter = defaultAutoplay;
	public static Integer defaultStreamType = 2;
	/**
	 * Set in onCreate to the menu tab when the menu is enabled, otherwise to the play tab;
	 * goToStartTab returns here before offering to leave.
	 */
	public static int startTabIndex;
	/**
	 * Defaults describe the five-tab layout; configureTabIndices overwrites them, and -1 marks a
	 * tab that does not exist, which never equals a pager position, so every comparison against it
	 * is false.
	 */
	public static int menuTabIndex = 0;
	public static int mediaTabIndex = 1;
	public static int playTabIndex = 2;
	public static int chartTabIndex = 3;
	public static int accountTabIndex = 4;
	/**
	 * Reassigned to chartTabIndex at the end of configureTabIndices, so it is -1 whenever there is
	 * no chart tab.
	 */
	public static int podcastTabIndex = 3;
	public static AudioManager audioManager;
	/**
	 * Step counts of STREAM_MUSIC; the seek bars, the volume key handler, the volume icons and the
	 * notification all read these shared values.
	 */
	public static Integer maxVolume;
	public static Integer currentVolume;
	public static Integer savedVolume = 0;
	/**
	 * These colors stay 0 until applyTheme parses them from the config's ThemeColors; views must
	 * not be colored before onCreate calls it.
	 */
	public static int primaryColor;
	public static int statusBarColor;
	public static int toolbarTextColor;
	public static int secondaryColor;
	public static int dividerColor;
	public static int surfaceColor;
	public static int tabBarColor;
	public static int tabSelectedColor;
	public static int playBarColor;
	public static int menuBackgroundColor;
	public static int meterBackgroundColor;
	public static int meterColor;
	public static int highlightColor;
	public static int highlightDarkColor;
	public static int accentColor;
	public static int accentTextColor;
	public static int gradientColor;
	public static int gradientShadeColor;
	public static int customColor;
	/**
	 * Set in onCreate and read through getInstance by MediaCallback, which has no other way to
	 * reach the activity's fragments.
	 */
	private static MainActivity instance;
	/**
	 * Static so one session survives across activity instances in the process; initMediaSession
	 * creates it only when it is still null.
	 */
	private static MediaSessionCompat mediaSession;
	/**
	 * Last metadata sent to the media session; applyMediaMetadata compares against these to skip
	 * rebuilding identical metadata and bitmaps.
	 */
	private static String lastTitle = "";
	private static String lastArtist = "";
	private static String lastAlbum = "";
	/**
	 * -1 matches neither STATE_PAUSED nor STATE_PLAYING, so the first updatePlaybackState call
	 * always publishes a state.
	 */
	private static int lastPlaybackState = -1;
	private static NotificationManager notificationManager;
	private Toolbar toolbar;
	private ViewPager viewPager;
	private FragmentPagerAdapter pagerAdapter;
	private TabLayout tabLayout;
	private TextView titleView;
	private FrameLayout fragmentContainer;
	private LinearLayout meterLayout;
	private ProgressBar leftMeter, rightMeter;
	private LinearLayout playBar;
	private AppCompatSeekBar volumeSeekBar;
	private AppCompatImageButton volumeButton;
	private LinearLayout volumeLayout, infoLayout;
	private AppCompatImageView logoView;
	private AppCompatImageButton backButton, mailButton, infoButton, frequencyButton;
	private AdView adView;
	/**
	 * Null until the ad listener reports its first result, then true on load and false on failure.
	 */
	public Boolean adLoaded;
	private SharedPreferences preferences;
	/**
	 * Uptime in milliseconds of the last volume interaction; the hide thread in showVolumeBar
	 * keeps the bar open until 3000 ms have passed since this time.
	 */
	private long lastVolumeChangeTime;
	/**
	 * Ensures only one hide thread polls at a time; the running thread clears it after hiding the
	 * bar.
	 */
	private Boolean volumeHideScheduled = false;
    /**
     * Set by onPlaybackStop and cleared by onPlaybackStarted; the meter loop checks it to end its
     * thread.
     */
    private Boolean meterStopped = false;
	private Context appContext;
	private AppConfig config;
	/**
	 * Filled by bannerResponseListener; whether it is empty is the whole answer isFeatureEnabled
	 * gives.
	 */
	private List<Banner> banners = new ArrayList<>();
	/**
	 * The link opened by a banner tap; it is copied from pendingBannerUrl only when the matching
	 * image has finished loading, so a tap opens the link of the image on screen.
	 */
	private String bannerUrl;
	private String pendingBannerUrl;
	/**
	 * True between onPause and onResume; reported by appIsInPause.
	 */
	private Boolean paused = false;
	/**
	 * Computed in initStartup and applied to the banner image view's height in
	 * startBannerTurnover.
	 */
	public static int bannerHeight = 0;

	/**
	 * Both locks are taken with tryLock inside worker threads, so a second meter or banner thread
	 * started while one runs gives up at once instead of waiting.
	 */
	Lock meterLock = new ReentrantLock();
	Lock bannerLock = new ReentrantLock();
	/**
	 * Guards setupTabs so the tab listener is registered once, even though reloadPlayer calls
	 * setupTabs again.
	 */
	private Boolean tabsInitialized = false;


	/**
	 * Slides the play bar back to its resting position; the meter is pushed down by its own height
	 * while the bar starts to move and returned to 0 when it ends, so the two do not overlap
	 * mid-animation.
	 */
	private void showPlayBar()
	{
		// No play bar animation while PlayFragment reports a schedule update in progress.
		if (PlayFragment.isScheduleUpdating()) { return; }

		playBar.animate()
			.translationY(0)
			.setListener(new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationStart(Animator animation)
				{
					super.onAnimationStart(animation);
					meterLayout.animate().translationY(meterLayout.getHeight());
					playBar.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationEnd(Animator animation)
				{
					meterLayout.animate().translationY(0);
				}
			});
	}


	/**
	 * Back navigation for both display modes. With the pager visible it works inside the current
	 * tab's child fragment stack; with the full-screen container visible it pops the activity's
	 * own back stack or, at its last entry, hides the container and restores the pager.
	 */
	private void handleBackPress()
	{
		FragmentManager fm;
		int anchorViewId = -1;

		if (viewPager.getVisibility() != View.GONE)
		{
			int currentTab = viewPager.getCurrentItem();

			// Only the menu, media and chart pages are wrappers with their own child stacks; every
			// other tab goes straight to goToStartTab.
			if (currentTab == menuTabIndex || currentTab == mediaTabIndex || currentTab == chartTabIndex)
			{
				if (currentTab == menuTabIndex) { anchorViewId = R.id.menu_wrapper_anchor; }
				else if (currentTab == mediaTabIndex) { anchorViewId = R.id.media_wrapper_anchor; }
				else if (currentTab == chartTabIndex) { anchorViewId = R.id.chart_wrapper_anchor; }

				Fragment fragment = getCurrentFragment().getChildFragmentManager().findFragmentById(anchorViewId);
				// These three are the root screens of the wrapper tabs, so back from a root leaves
				// the tab rather than popping it.
				if (fragment instanceof MenuFragment || fragment instanceof PhotoFragment || fragment instanceof CategoryListFragment)
				{ goToStartTab(); }
				else
				{
					// The count returned by getBackStackEntryCount() decides the step: above 1, popBackStack() runs;
					// otherwise back goes to the start tab.
					if (getCurrentFragment().getChildFragmentManager().getBackStackEntryCount() > 1)
					{
						getCurrentFragment().getChildFragmentManager().popBackStack();
					}
					else
					{
						goToStartTab();
					}
				}
			}
			else
			{
				goToStartTab();
			}
			return;
		}

		// Container mode: entries come from showFragmentWithState with addBackState true.
		fm = getSupportFragmentManager();
		int frag = fm.getBackStackEntryCount();

		if (frag > 1)
		{
			fm.popBackStack();
		}
		else
		{
			// Returning to the pager must also restore its title and hide the back button, which
			// showFragmentWithState made visible.
			viewPager.setVisibility(View.VISIBLE);
			fragmentContainer.setVisibility(View.GONE);
			updateTabTitle(viewPager.getCurrentItem());
			backButton.setVisibility(View.GONE);

			// After returning to a wrapper tab, the back button reappears when that tab still
			// shows a non-root child, so it can be walked back further.
			if (viewPager.getCurrentItem() == menuTabIndex)
			{
				Fragment fragment = getCurrentFragment().getChildFragmentManager().findFragmentById(R.id.menu_wrapper_anchor);
				if (fragment != null && !(fragment instanceof MenuFragment))
				{
					backButton.setVisibility(View.VISIBLE);
				}
			}
			else if (viewPager.getCurrentItem() == mediaTabIndex)
			{
				Fragment fragment = getCurrentFragment().getChildFragmentManager().findFragmentById(R.id.media_wrapper_anchor);
				if (fragment != null && !(fragment instanceof PhotoFragment))
				{
					backButton.setVisibility(View.VISIBLE);
				}
			}
			else if (viewPager.getCurrentItem() == chartTabIndex)
			{
				Fragment fragment = getCurrentFragment().getChildFragmentManager().findFragmentById(R.id.chart_wrapper_anchor);
				if (fragment != null && !(fragment instanceof CategoryListFragment))
				{
					backButton.setVisibility(View.VISIBLE);
				}
			}

			// The play page has its own controls, so the bottom play bar is hidden when it becomes
			// current again.
			if (getCurrentFragment() instanceof PlayFragment)
			{ hidePlayBar(); }
		}
	}


	/**
	 * Switches to the start tab from any other tab; on the start tab itself the next step is
	 * leaving the app via exitOrGoHome.
	 */
	private void goToStartTab()
	{
		int currentTab = viewPager.getCurrentItem();

		if (currentTab != startTabIndex)
		{
			viewPager.setCurrentItem(startTabIndex);
			backButton.setVisibility(View.GONE);
		}
		else
		{
			exitOrGoHome();
		}
	}


	/**
	 * Sizes banners and picks the ad source. For example, if dpToPx turns a smallest width of 360
	 * dp into 1080 px, bannerHeight is (int)(1080 × 0.15625) = 168 px.
	 */
	private void initStartup()
	{
		String bannersUrl = RadioTelveniaApplication.getRadioResult().getBannersUrl();

		double scaleFactor = 0.15625;
		bannerHeight = (int) (AppUtils.dpToPx(this, getResources().getConfiguration().smallestScreenWidthDp) * scaleFactor);

		// A banners URL in the config means the banner JSON is fetched first. AdMob is started only
		// as its fallback.
		if (bannersUrl != null && !bannersUrl.equals(""))
		{
			requestBanners();
		}
		else
		{
			initAdMob();
		}

	}


	/**
	 * Asks before leaving while audio is active or buffering; otherwise sends the user to the home
	 * screen without finishing the activity.
	 */
	private void exitOrGoHome()
	{
		int state = BASS.BASS_ChannelIsActive(PlayFragment.getStreamHandle());

		// Since && binds tighter than ||, this reads as: the channel is neither stopped nor
		// paused, or PlayFragment is buffering.
		if (state != BASS.BASS_ACTIVE_STOPPED && state != BASS.BASS_ACTIVE_PAUSED || PlayFragment.isBuffering)
		{
			showExitDialog();
		}
		else
		{
			// A home intent moves the app to the background; the activity and stream keep running.
			Intent startMain = new Intent(Intent.ACTION_MAIN);
			startMain.addCategory(Intent.CATEGORY_HOME);
			startActivity(startMain);
		}
	}


	/**
	 * Registers the channel that buildNotification posts to; the channel API exists only from
	 * Android O, and low importance keeps the notification silent.
	 */
	private void createNotificationChannel()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Create the Notification channel
			CharSequence name = config.getChannelName();
			String description = config.getDescription();
			int importance = NotificationManager.IMPORTANCE_LOW;

			NotificationChannel channel = new NotificationChannel("527", name, importance);
			channel.setDescription(description);

			// Register the channel with the system
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	}


	/**
	 * Offers three choices while audio plays: OK finishes the activity, cancel keeps it, and the
	 * neutral button goes home so playback continues in the background.
	 */
	private void showExitDialog()
	{
		// Building a dialog on a finishing activity would attach it to a window that is going
		// away, so nothing is shown then.
		if (!isFinishing())
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.mipmap.ic_launcher);
			builder.setTitle(R.string.app_name);
			builder.setMessage(R.string.exit_dialog_msg);

			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					finish();
				}
			});

			builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.cancel();
				}
			});

			builder.setNeutralButton(R.string.exit_dialog_background_msg, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					Intent startMain = new Intent(Intent.ACTION_MAIN);
					startMain.addCategory(Intent.CATEGORY_HOME);
					startActivity(startMain);
				}
			});

			AlertDialog alert = builder.create();
			alert.show();
		}
	}


	/**
	 * Derives the layout name from which optional tabs the config defines; configureTabIndices and
	 * the is*Version predicates turn that name into page positions. Returns an empty string when
	 * no config is loaded.
	 */
	public static String getAppVersionType()
	{
		String mode = "";
		Boolean menuTab = false;
		Boolean chartTab = false;
		Boolean mediaTab = false;

		AppConfig radioData = RadioTelveniaApplication.getRadioResult();

		if (radioData != null)
		{
			// Any one of the news, last-songs, podcast, video-podcast or planning tabs is enough
			// for a menu tab.
			if (radioData.getNewsTab() != null || radioData.getLastSongsTab() != null || radioData.getPodcastTab() != null || radioData.getVideoPodcastTab() != null || radioData.getPlanningTab() != null)
			{ menuTab = true; }

			if (radioData.getChartTab() != null) { chartTab = true; }
			if (radioData.getMediaTab() != null) { mediaTab = true; }

			Log.d(TAG, "getAppVersionType tabs: menuTab " + menuTab + ", chartTab " + chartTab + ", mediaTab " + mediaTab);

			// Example: menu and chart present, no media, gives "menu_3nd_chart"; all three absent
			// falls through to "basic".
			if (menuTab && chartTab && mediaTab)                    { mode = "pro"; }
			else if (menuTab && chartTab && !mediaTab)              { mode = "menu_3nd_chart"; }
			else if (!menuTab && chartTab && !mediaTab)             { mode = "menu_chart"; }
			else if (menuTab && !chartTab && !mediaTab)             { mode = "menu"; }
			else if (!menuTab && !chartTab && mediaTab)             { mode = "media"; }
			else if (menuTab && !chartTab && mediaTab)              { mode = "menu_3nd_media"; }
			else if (!menuTab && chartTab && mediaTab)              { mode = "chart_3nd_media"; }
			else                                                    { mode = "basic"; }


			Log.d(TAG, "getAppVersionType " + mode);
		}

		return mode;
	}


	public static MainActivity getInstance()
	{
		return instance;
	}


	/**
	 * Starts a Mobile Ads banner only as a fallback: it returns when banners exist
	 * (isFeatureEnabled is true exactly then) or when the config has no media config
	 * (isBannerVisible false).
	 */
	@SuppressLint("SourceLockedOrientationActivity")
	private void initAdMob()
	{

		if (isFeatureEnabled("initAdMob") || !isBannerVisible()) { return; }

		// Phones are already locked to portrait in onCreate; here tablets are locked too once an
		// ad banner is shown.
		if (isTablet()) { setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); }

		MobileAds.initialize(this, getString(R.string.ADMOB_APP_ID));

		// Create an ad request.
		adView = findViewById(R.id.adView);

		adView.setVisibility(View.VISIBLE);
		adView.setAdListener(new AdListener()
		{
			// On failure the ad view is hidden and the play page logo is resized with 0, the
			// no-banner size; tablets skip the resize.
			@Override
			public void onAdFailedToLoad(int errorCode)
			{
				super.onAdFailedToLoad(errorCode);
				Log.d(TAG, "initAdMob onAdFailedToLoad " + errorCode);

				adView.setVisibility(View.GONE);
				adLoaded = false;

				if (isTablet()) { return; }

				PlayFragment playFragment = (PlayFragment) getFragment(playTabIndex);
				if (playFragment != null) { playFragment.resizeLogoForBanner(0); }
			}

			// On load the play page logo shrinks to leave room for the ad via the no-argument
			// resize.
			@Override
			public void onAdLoaded()
			{
				super.onAdLoaded();
				Log.d(TAG, "initAdMob onAdLoaded");

				adView.setVisibility(View.VISIBLE);
				adLoaded = true;

				if (isTablet()) { return; }

				PlayFragment playFragment = (PlayFragment) getFragment(playTabIndex);
				if (playFragment != null) { playFragment.resizeLogoForBanner(); }
			}
		});

		// Start loading the ad in the background.
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
	}


	/**
	 * Parses every theme hex string into the static colors; Color.parseColor throws
	 * IllegalArgumentException on a malformed string, which would abort onCreate.
	 */
	private void applyTheme()
	{
		ThemeColors themeColors = config.getThemeColors();

		// Color
		primaryColor = Color.parseColor(themeColors.primaryHex);
		// The status bar uses the primary color scaled by 0.8, and highlightDarkColor and
		// gradientShadeColor use factors 1.5 and 2.0 through the same helper.
		statusBarColor = AppUtils.scaleBrightness(primaryColor, 0.8f);

		toolbarTextColor = Color.parseColor(themeColors.toolbarTextHex);
		secondaryColor = Color.parseColor(themeColors.secondaryHex);
		dividerColor = Color.parseColor(themeColors.dividerHex);
		surfaceColor = Color.parseColor(themeColors.surfaceHex);

		tabBarColor = Color.parseColor(themeColors.tabBarHex);
		tabSelectedColor = Color.parseColor(themeColors.tabSelectedHex);
		playBarColor = Color.parseColor(themeColors.playBarHex);
		menuBackgroundColor = Color.parseColor(themeColors.menuBackgroundHex);

		meterBackgroundColor = Color.parseColor(themeColors.meterBackgroundHex);
		meterColor = Color.parseColor(themeColors.meterHex);
		highlightColor = Color.parseColor(themeColors.highlightHex);
		highlightDarkColor = AppUtils.scaleBrightness(highlightColor, 1.5f);
		accentColor = Color.parseColor(themeColors.accentHex);
		// The play bar's texts and icons use the toolbar text colour
		accentTextColor = toolbarTextColor;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// A theme style of "light" in any case clears SYSTEM_UI_FLAG_LIGHT_STATUS_BAR; any
			// other style sets it. The flag exists only from Android M.
			String lightFlag = themeColors.themeStyle.toLowerCase();
			setLightStatusBar(this, lightFlag.equals("light"));
		}

		// Gradient
		gradientColor = Color.parseColor(themeColors.gradientHex);
		gradientShadeColor = AppUtils.scaleBrightness(gradientColor, 2.0f);

		// Custom
		if (!themeColors.customHex.equals("#000000"))
		{
			customColor = Color.parseColor(themeColors.customHex);
		}
	}


	/**
	 * Creates the shared session once and makes it active so media buttons and transport controls
	 * are routed to MediaCallback.
	 */
	private void initMediaSession()
	{
		if (mediaSession == null)
		{
			mediaSession = new MediaSessionCompat(this, getPackageName());
			mediaSession.setCallback(new MediaCallback());
			mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
			mediaSession.setActive(true);
		}
	}


	/**
	 * Translates media-session commands into PlayFragment calls. Each handler posts the work to
	 * the main looper so fragment and view code runs on the UI thread.
	 */
	private final class MediaCallback extends MediaSessionCompat.Callback
	{

		@Override
		public void onCustomAction(String action, Bundle extras)
		{

		}

		// Next: skip podcast track or switch to the next station
		@Override
		public void onSkipToNext()
		{
			// Next means the next podcast track while a podcast plays, otherwise the next station;
			// the switching flags drop the press while a previous switch is still running.
			MainActivity activity = getInstance();
			final PlayFragment playFragment = (PlayFragment) activity.getFragment(MainActivity.playTabIndex);

			if (playFragment != null)
			{
				if (PlayFragment.isPodcast() && !playFragment.podcastSwitching)
				{
					new Handler(Looper.getMainLooper()).post(new Runnable()
					{
						@Override
						public void run() {
							playFragment.switchPodcast(1);
						}
					});
				}
				else if (!PlayFragment.isPodcast() && !playFragment.stationSwitching)
				{
					new Handler(Looper.getMainLooper()).post(new Runnable()
					{
						@Override
						public void run() {
							playFragment.switchAudioStation(1);
						}
					});
				}

			}
		}

		// Previous: previous podcast track or previous station
		@Override
		public void onSkipToPrevious()
		{
			MainActivity activity = getInstance();
			final PlayFragment playFragment = (PlayFragment) activity.getFragment(MainActivity.playTabIndex);

			if (playFragment != null)
			{
				if (PlayFragment.isPodcast() && !playFragment.podcastSwitching)
				{
					new Handler(Looper.getMainLooper()).post(new Runnable()
					{
						@Override
						public void run() {
							playFragment.onPodcastPrevClick();
						}
					});
				}
				else if (!PlayFragment.isPodcast() && !playFragment.stationSwitching)
				{
					new Handler(Looper.getMainLooper()).post(new Runnable()
					{
						@Override
						public void run() {
							playFragment.switchAudioStation(-1);
						}
					});
				}
			}
		}

		@Override
		public void onStop()
		{
			Log.d(TAG, "onStop");
		}


		// Toggle playback when playing or buffering
		@Override
		public void onPause()
		{
			// Pause only acts while the stream is active or buffering; togglePlayback is a toggle,
			// so calling it in any other state would start playback instead.
			int state = BASS.BASS_ChannelIsActive(PlayFragment.getStreamHandle());
			if (state != BASS.BASS_ACTIVE_STOPPED && state != BASS.BASS_ACTIVE_PAUSED || PlayFragment.isBuffering)
			{
				final PlayFragment playFragment = (PlayFragment) getInstance().getFragment(MainActivity.playTabIndex);

				new Handler(Looper.getMainLooper()).post(new Runnable()
				{
					@Override
					public void run() {
						playFragment.togglePlayback(true);
					}
				});
			}
		}

		// Toggle playback when stopped or paused and not buffering
		@Override
		public void onPlay()
		{
			int state = BASS.BASS_ChannelIsActive(PlayFragment.getStreamHandle());
			if ((state == BASS.BASS_ACTIVE_STOPPED || state == BASS.BASS_ACTIVE_PAUSED) && !PlayFragment.isBuffering)
			{
				final PlayFragment playFragment = (PlayFragment) getInstance().getFragment(MainActivity.playTabIndex);

				new Handler(Looper.getMainLooper()).post(new Runnable()
				{
					@Override
					public void run() {
						playFragment.togglePlayback(true);
					}
				});
			}
		}

		@Override
		public void onSeekTo(long pos)
		{

		}

		@Override
		public void onSkipToQueueItem(long id)
		{

		}


		@Override
		public void onPlayFromMediaId(String mediaId, Bundle extras)
		{

			Log.d(TAG, "onPlayFromMediaId " + mediaId);

			// The media id is the station index
			MainActivity activity = getInstance();
			PlayFragment playFragment = (PlayFragment) activity.getFragment(MainActivity.playTabIndex);
			if (playFragment != null)
			{
				// The media id is parsed as a zero-based index into the config's station list; a
				// non-numeric id throws NumberFormatException and an out-of-range one
				// IndexOutOfBoundsException.
				playFragment.selectStation(RadioTelveniaApplication.getRadioResult().getStations().get(Integer.valueOf(mediaId)));
			}
		}
	}

	/**
	 * Each predicate recomputes getAppVersionType from the current config, so it reflects the
	 * config at the time of the call.
	 */
	public static Boolean isBasicVersion()
	{
		return getAppVersionType().equals("basic");
	}

	public static Boolean isChart3ndMediaVersion()
	{
		return getAppVersionType().equals("chart_3nd_media");
	}

	public static Boolean isMenuChartVersion()
	{
		return getAppVersionType().equals("menu_chart");
	}

	public static Boolean isMenuEnabled()
	{
		// menuMode 0 keeps the menu tab from being the start tab and makes getTabIcon pick a
		// per-content icon; 1 or above enables it.
		return RadioTelveniaApplication.getRadioResult().getThemeColors().menuMode >= 1;
	}

	public static Boolean isMediaVersion()
	{
		return getAppVersionType().equals("media");
	}

	public static Boolean isMenu3ndChartVersion()
	{
		return getAppVersionType().equals("menu_3nd_chart");
	}

	public static Boolean isMenu3ndMediaVersion()
	{
		return getAppVersionType().equals("menu_3nd_media");
	}

	public static Boolean isMenuVersion()
	{
		return getAppVersionType().equals("menu");
	}

	/**
	 * Slides the play bar down by twice its height so it clears the screen, hides it at animation
	 * start, and returns the meter to its resting place; the info row replaces any open volume
	 * row.
	 */
	private void hidePlayBar()
	{
		playBar.animate()
			.translationY(playBar.getHeight() * 2)
			.setListener(new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationStart(Animator animation)
				{
					super.onAnimationStart(animation);
					meterLayout.animate().translationY(0);
					playBar.setVisibility(View.GONE);
				}
			});

		volumeLayout.setVisibility(View.GONE);
		infoLayout.setVisibility(View.VISIBLE);
	}


	/**
	 * The adapter reads the tab indices when it creates pages, so configureTabIndices must run
	 * first.
	 */
	private void initPagerAdapter()
	{
		// Create the adapter that will return a fragment for each primary section of the activity.
		pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
	}


	/**
	 * Maps the version name to page positions. Positions are always contiguous from 0 up to
	 * accountTabIndex, so getCount covers each of them; an empty name, when no config is loaded,
	 * takes the five-tab branch.
	 */
	private void configureTabIndices()
	{
		// Tip: Set value -1 if not used

		if (isBasicVersion())
		{
			menuTabIndex = -1;
			mediaTabIndex = -1;
			playTabIndex = 0;
			chartTabIndex = -1;
			accountTabIndex = 1;
		}
		else if (isMenuVersion())
		{
			menuTabIndex = 0;
			mediaTabIndex = -1;
			playTabIndex = 1;
			chartTabIndex = -1;
			accountTabIndex = 2;
		}
		else if (isMenuChartVersion())
		{
			menuTabIndex = -1;
			mediaTabIndex = -1;
			playTabIndex = 0;
			chartTabIndex = 1;
			accountTabIndex = 2;
		}
		else if (isMenu3ndChartVersion())
		{
			menuTabIndex = 0;
			mediaTabIndex = -1;
			playTabIndex = 1;
			chartTabIndex = 2;
			accountTabIndex = 3;
		}
		else if (isMediaVersion())
		{
			menuTabIndex = -1;
			mediaTabIndex = 0;
			playTabIndex = 1;
			chartTabIndex = -1;
			accountTabIndex = 2;
		}
		else if (isMenu3ndMediaVersion())
		{
			menuTabIndex = 0;
			mediaTabIndex = 1;
			playTabIndex = 2;
			chartTabIndex = -1;
			accountTabIndex = 3;
		}
		else if (isChart3ndMediaVersion())
		{
			menuTabIndex = -1;
			mediaTabIndex = 0;
			playTabIndex = 1;
			chartTabIndex = 2;
			accountTabIndex = 3;
		}
		else // full version: menu, media, player, chart, account
		{
			menuTabIndex = 0;
			mediaTabIndex = 1;
			playTabIndex = 2;
			chartTabIndex = 3;
			accountTabIndex = 4;
		}

		// A podcast played from a chart song goes back to the chart tab
		podcastTabIndex = chartTabIndex;
	}


	/**
	 * Publishes PLAYING or PAUSED to the media session, but only when the state differs from the
	 * last one published, so repeated refreshes do not rebuild the state.
	 */
	private void updatePlaybackState(long position)
	{
		int playbackState;
		int state = BASS.BASS_ChannelIsActive(PlayFragment.getStreamHandle());
		if (state == BASS.BASS_ACTIVE_STOPPED || state == BASS.BASS_ACTIVE_PAUSED)
			{ playbackState = PlaybackState.STATE_PAUSED; }
		else
			{ playbackState = PlaybackState.STATE_PLAYING; }

		if (playbackState != lastPlaybackState)
		{
			lastPlaybackState = playbackState;

			// Update playback state
			PlaybackState.Builder stateBuilder = new PlaybackState.Builder();

			// Skip actions only for podcasts or when there are several stations
			long actions = (PlayFragment.isPodcast() || RadioTelveniaApplication.getRadioResult().getStations().size() > 1) ?
				(PlaybackState.ACTION_PLAY|PlaybackState.ACTION_PAUSE|PlaybackState.ACTION_SKIP_TO_NEXT|PlaybackState.ACTION_SKIP_TO_PREVIOUS) :
				(PlaybackState.ACTION_PLAY|PlaybackState.ACTION_PAUSE);

			// Skip buttons are offered for podcasts or when there are at least two stations; a
			// single live station gets only play and pause.
			stateBuilder.setActions(actions);

			if (PlaybackState.STATE_PAUSED == playbackState)
			{
				// The third argument is playback speed: 0 while paused and 1 while playing.
				stateBuilder.setState(PlaybackState.STATE_PAUSED, position, 0);
				Log.d(TAG, "mediasession STATE_PAUSED");
			}
			else
			{
				stateBuilder.setState(PlaybackState.STATE_PLAYING, position, 1);
				Log.d(TAG, "mediasession STATE_PLAYING");
			}

			mediaSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(stateBuilder.build()));
		}
	}


	/**
	 * The page the ViewPager last made primary; null until setPrimaryItem has run for the first
	 * time.
	 */
	public Fragment getCurrentFragment()
	{
		return ((SectionsPagerAdapter)pagerAdapter).getPrimaryFragment();
	}


	/**
	 * Reads the decor view's current flags and changes only the light-status-bar bit, keeping the
	 * others.
	 */
	private static final void setLightStatusBar(Activity activity, boolean dark)
	{
		int flags = activity.getWindow().getDecorView().getSystemUiVisibility(); // get current flag
		activity.getWindow().getDecorView().setSystemUiVisibility(dark ? flags&~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : flags|View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR); // set param boolean value
	}


	/**
	 * Colors the indeterminate drawable with SRC_IN, so only its shape is kept and its own colors
	 * are replaced.
	 */
	public static void tintProgressBar(ProgressBar pgbProgressBar, int color)
	{
		pgbProgressBar.getIndeterminateDrawable().setColorFilter(
				color, PorterDuff.Mode.SRC_IN
		);
	}


	/**
	 * Shows the volume row in place of the info row and starts one background thread that hides it
	 * again after 3000 ms without a volume change. If the row is already open, immediately true
	 * closes it, so the volume button acts as a toggle.
	 */
	private void showVolumeBar(Boolean immediately)
	{
		volumeSeekBar.setMax(maxVolume);
		volumeSeekBar.setProgress(currentVolume);

		if (volumeLayout.getVisibility() != View.VISIBLE)
		{
			volumeLayout.setVisibility(View.VISIBLE);
			infoLayout.setVisibility(View.GONE);
			lastVolumeChangeTime = SystemClock.uptimeMillis();

			// A thread is already polling; it will pick up the newer lastVolumeChangeTime and hide
			// the row later.
			if (volumeHideScheduled) { return; }
			volumeHideScheduled = true;

			Thread waitThread = new Thread()
			{
				@Override
				public void run()
				{
					try
					{
						final long activityTimeout = 3000l;
						// Polls every 250 ms; each seek bar change moves the deadline, so dragging
						// keeps the row open. Example: a change at 10000 ms hides the row at the
						// first poll at or after 13000 ms.
						while (SystemClock.uptimeMillis() < (lastVolumeChangeTime + activityTimeout))
						{
							Thread.sleep(250l);
						}

						// View changes must run on the UI thread, so the hide is posted from the
						// worker.
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{ volumeLayout.setVisibility(View.GONE); infoLayout.setVisibility(View.VISIBLE); }
						});

						volumeHideScheduled = false;
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			};

			waitThread.start();
		}
		else if (immediately)
		{
			volumeLayout.setVisibility(View.GONE);
			infoLayout.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * Sends track metadata to the session only while Bluetooth A2DP audio is on; otherwise only
	 * the notification reflects the track.
	 */
	private void pushBluetoothMetadata(String artist, String title, String album)
	{
		if (audioManager == null)
			{ audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE); }
		if (mediaSession == null) { initMediaSession(); }
		if (audioManager != null && audioManager.isBluetoothA2dpOn())
		{
			// Set song metadata and the playback state of the media session
			applyMediaMetadata(title, artist, album, 0, -1, 0);
		}
	}


	/**
	 * Builds session metadata with the station logo as art and display icon, and a custom cover,
	 * when there is one, as album art. Title, artist and album must be non-null because they are
	 * compared with equals.
	 */
	private void applyMediaMetadata(
		String title,
		String artist,
		String album,
		long trackNr,
		long position,
		long duration)
	{
		if (!title.equals(lastTitle) || !artist.equals(lastArtist) || !album.equals(lastAlbum))
		{
			// Only update metadata when new info is available
			lastTitle = title;
			lastArtist = artist;
			lastAlbum = album;

			android.media.MediaMetadata.Builder metaBuilder = new android.media.MediaMetadata.Builder()
				.putString(android.media.MediaMetadata.METADATA_KEY_TITLE, title)
				.putString(android.media.MediaMetadata.METADATA_KEY_ARTIST, artist)
				.putString(android.media.MediaMetadata.METADATA_KEY_ALBUM, album);

			if (PlayFragment.defaultLogo != null)
			{
				metaBuilder.putBitmap(android.media.MediaMetadata.METADATA_KEY_ART, PlayFragment.defaultLogo)
					.putBitmap(android.media.MediaMetadata.METADATA_KEY_DISPLAY_ICON, PlayFragment.defaultLogo);
			}

			if (PlayFragment.customCover != null)
			{
				metaBuilder.putBitmap(android.media.MediaMetadata.METADATA_KEY_ALBUM_ART, PlayFragment.customCover);
			}
			else if (PlayFragment.defaultLogo != null)
			{
				metaBuilder.putBitmap(android.media.MediaMetadata.METADATA_KEY_ALBUM_ART, PlayFragment.defaultLogo);
			}

			mediaSession.setMetadata(MediaMetadataCompat.fromMediaMetadata(metaBuilder.build()));
		}

		// The playback state is refreshed even when metadata is unchanged; updatePlaybackState has
		// its own check for changes.
		updatePlaybackState(position);
	}


	/**
	 * Picks the muted icon at 0 or below, the full icon at or above maxVolume, and the middle icon
	 * in between; for example with maxVolume 15, 0 is muted, 7 is middle and 15 is full.
	 */
	public void updateVolumeIcons()
	{
		Runnable runnable = new Runnable()
			{
				@Override
				public void run()
				{
					if (currentVolume <= 0)
					{
						Log.d(TAG, "sCurVolume 4 " + currentVolume);
						volumeButton.setImageResource(R.drawable.ic_volume_0_24dp);
					}
					else if (currentVolume >= maxVolume)
					{
						volumeButton.setImageResource(R.drawable.ic_volume_3_24dp);
					}
					else
					{
						volumeButton.setImageResource(R.drawable.ic_volume_1_24dp);
					}


					// The play page's own volume button may not be in the layout yet, in which
					// case only the play bar icon changes.
					AppCompatImageButton playVolumeButton = findViewById(R.id.play_volume_button);
					if (playVolumeButton != null)
					{
						if (currentVolume <= 0)
						{
							playVolumeButton.setImageResource(R.drawable.ic_volume_0_24dp);
						}
						else if (currentVolume >= maxVolume)
						{
							playVolumeButton.setImageResource(R.drawable.ic_volume_3_24dp);
						}
						else
						{
							playVolumeButton.setImageResource(R.drawable.ic_volume_1_24dp);
						}
					}

					// The notification also shows a volume icon, so it is rebuilt with the new
					// level.
					refreshPlaybackState();
				}

			};

		Handler mHandler = new Handler(this.getMainLooper());
		mHandler.post(runnable);
	}


	 /**
	  * Fetches the banner JSON through the application's request helper; results arrive in
	  * bannerResponseListener or bannerErrorListener.
	  */
	 private void requestBanners()
	{
		String url = RadioTelveniaApplication.getRadioResult().getBannersUrl();

		if (url != null && !url.equals(""))
		{
			Log.d(TAG, "GetUrl " + url);

			RadioTelveniaApplication.requestJson(url, bannerResponseListener, bannerErrorListener);
		}
	}


	// v-v-v Event handlers v-v-v


	private Response.Listener<JSONObject> bannerResponseListener = new Response.Listener<JSONObject>()
	{
		@Override
		public void onResponse(JSONObject response)
		{
			Log.d(TAG, "Get Response " + response.toString());

			try
			{
				// Clearing before adding replaces the previous list rather than appending to it
				// when the response arrives more than once.
				banners.clear();
				banners.addAll(Banner.parseBanners(response));

				// An empty parse result falls back to the ad banner; any banners start the
				// turnover.
				if (banners == null || banners.isEmpty())
				{
					initAdMob();
				}
				else
				{
					startBannerTurnover();
				}
			}
			catch (JSONException e)
			{
				// A response that fails to parse also falls back to the ad banner.
				initAdMob();
				Log.e(TAG, e.toString());
				return;
			}
		}
	};

	private Response.ErrorListener bannerErrorListener = new Response.ErrorListener()
	{
		@Override
		public void onErrorResponse(VolleyError error)
		{
			try
			{
				Log.d(TAG, getString(R.string.connection_error_msg) + error.toString());

				// A failed request takes the same fallback as an empty banner list.
				initAdMob();
			}
			catch (NullPointerException e)
			{
				Log.e(TAG, e.toString());
			}
		}
	};


	/**
	 * Shows config banners one after another on a background thread, each for its own duration or
	 * the default delay. Taps open the link of the banner currently displayed.
	 */
	@SuppressLint("SourceLockedOrientationActivity")
	public void startBannerTurnover()
	{
		// Returns when there are no banners, since isFeatureEnabled reports only whether the list
		// is non-empty.
		if (!isFeatureEnabled("startBannerTurnover")) { return; }

		if (isTablet()) { setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); }

		final AppCompatImageView bannerView = findViewById(R.id.banner_imageview);
		bannerView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				openUrl(bannerUrl);
			}
		});
		// Fixes the banner height computed in initStartup from the device's smallest width.
		bannerView.getLayoutParams().height = bannerHeight;

		// Picasso delivers the bitmap to this target; only a successful load swaps the image and
		// its link, so a failed load keeps the previous banner and link together.
		final Target target = new Target()
		{
			@Override
			public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from)
			{
				bannerView.setImageBitmap(bitmap);
				bannerUrl = pendingBannerUrl;
			}

			@Override
			public void onBitmapFailed(Drawable errorDrawable)
			{
			}

			@Override
			public void onPrepareLoad(Drawable placeHolderDraw)
			{
			}
		};

		// The banner view becomes visible on the UI thread, and on phones the play page logo is
		// shrunk to make room.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				bannerView.setVisibility(View.VISIBLE);

				if (isTablet()) { return; }

				PlayFragment playFragment = (PlayFragment) getFragment(playTabIndex);
				if (playFragment != null) { playFragment.resizeLogoForBanner(); }
			}
		});


		// Seconds to show a banner whose own durationSeconds is 0.
		final Integer delay = RadioTelveniaApplication.getRadioResult().getDefaultBannerDelay();

		Runnable turnoverRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				// Try to lock mutex to avoid overlapping turnover threads
				if (bannerLock.tryLock())
				{
					try
					{
						// Cycle through the banners endlessly, unless there is only one
						turnover:
						while (true)
						{
							// Each pass of the outer loop restarts at the first banner, so the
							// list repeats for as long as the process runs.
							int index = 0;
							do
							{
								final int bannerIndex = index;
								runOnUiThread(new Runnable()
									{
										@Override
										public void run()
										{
											pendingBannerUrl = banners.get(bannerIndex).linkUrl;
											Picasso.with(MainActivity.this).load(banners.get(bannerIndex).imageUrl).into(target);
										}
									});

								try
								{
									// Example: durations 5, 0 and 8 with a default delay of 10
									// show the banners for 5 s, 10 s and 8 s, then start again.
									Thread.sleep((banners.get(index).durationSeconds == 0 ? delay : banners.get(index).durationSeconds)*1000);
								}
								catch (InterruptedException e)
								{
									Log.e(TAG, e.toString());
								}

								index++;

								// With one banner it is shown once and the thread ends after its
								// sleep, releasing the lock.
								if (banners.size() <= 1) { break turnover; }
							}
							while (index < banners.size());
						}
					}
					finally
					{
						bannerLock.unlock();
					}
				}
			}
		};

		(new Thread(turnoverRunnable)).start();
	}

	// ^-^-^ Event handlers ^-^-^


	// *** Begin of interface compliance methods ***


	@Override
	public Boolean isFeatureEnabled(String feature)
	{
		// The feature name is not consulted: the answer is true when at least one banner was
		// parsed and false otherwise.
		if (this.banners == null || this.banners.isEmpty()) { return false; }
		else { return true; }
	}


	/**
	 * Shows the fragment without a back stack entry, so back from it returns straight to the
	 * pager.
	 */
	@Override
	public void showFragment(Fragment fragment)
	{
		showFragmentWithState(fragment, false);
	}


	/**
	 * Covers the pager with the full-screen container and replaces its content. When the container
	 * was hidden, its old fragment is removed first; when it is visible and already shows a
	 * fragment of the same class, nothing happens.
	 */
	@Override
	public void showFragmentWithState(Fragment fragment, Boolean addBackState)
	{
		Fragment currentFragment;

		FragmentManager fm = getSupportFragmentManager();
		currentFragment = fm.findFragmentById(R.id.main_anchor_point);

		if (fragmentContainer.getVisibility() != View.VISIBLE)
		{
			if (currentFragment != null)
			{
				FragmentTransaction transaction = fm.beginTransaction();
				transaction.remove(currentFragment);
				transaction.commit();
			}

			viewPager.setVisibility(View.GONE);
			fragmentContainer.setVisibility(View.VISIBLE);
		}
		else
		{
			if (currentFragment != null && currentFragment.getClass().equals(fragment.getClass()))
				{ return; }
		}

		backButton.setVisibility(View.VISIBLE);

		String name = fragment.getClass().getSimpleName();

		FragmentTransaction transaction = fm.beginTransaction();
		transaction.setCustomAnimations(R.anim.slide_in_top, R.anim.slide_out_bottom);

		// The fragment is tagged with its simple class name, which is also the back stack name
		// when one is added.
		transaction.replace(R.id.main_anchor_point, fragment, name);

		if (addBackState)
		{
			transaction.addToBackStack(name);
		}

		transaction.commit();

		// The play bar is shown over any container fragment, even when the play tab is current.
		showPlayBar();
	}


	/**
	 * Opens the track screen only when the song did not report a failure (success null counts as
	 * valid) and its artist is not the literal "Podcast".
	 */
	@Override
	public void showSongDetail(Song track, Boolean startPlayback)
	{
		Boolean validTitleArtist = (track.success == null || track.success) && !track.artist.equals("Podcast");
		if (validTitleArtist)
		{
			showFragment(TrackFragment.newInstance(track, startPlayback));
		}
	}


	/**
	 * Builds the tag FragmentPagerAdapter gives each page by default, so it finds a page fragment
	 * by position; offscreen pages are kept, so any tab's fragment can be found.
	 */
	@Override
	public Fragment getFragment(int tab)
	{
		return getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab);
	}


	@Override
	public ViewPager getViewPager()
	{
		return this.viewPager;
	}


	/**
	 * Reads the meter preference, defaulting to defaultMeter when unset.
	 */
	@Override
	public Boolean isMeterEnabled()
	{
		return preferences.getBoolean(getString(R.string.sp_key_settings_meter), defaultMeter);
	}


	/**
	 * Read from a boolean resource, so the answer follows the resource qualifiers for the current
	 * configuration.
	 */
	@Override
	public Boolean isTablet()
	{
		Log.d(TAG, "isTablet " + getResources().getBoolean(R.bool.isTablet));
		return getResources().getBoolean(R.bool.isTablet);
	}


	/**
	 * Ignores null, the text "null" and an empty string; any other value is handed to the system
	 * as a view intent. A saved video playing flag is cleared first.
	 */
	@Override
	public void openUrl(String url)
	{
		if (url == null || url.equals("null") || url.equals("")) { return; }

		// Quit fullscreen video if starting web view
		PlayVideoActivity.setSavedPlaying(false);

		Uri webpage = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
		startActivity(intent);
	}


	/**
	 * Posted to the main looper, so the page switch happens after the current call returns and can
	 * be requested from any thread.
	 */
	@Override
	public void selectTab(final int tabIndex)
	{
		Handler mHandler = new Handler(Looper.getMainLooper());
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				viewPager.setCurrentItem(tabIndex);
			}
		});
	}


	/**
	 * Logs app events only when the login scheme string resource is non-empty; event names are
	 * prefixed with "Android - ".
	 */
	public void logFacebookEvent(String eventName)
	{
		if (!getString(R.string.fb_login_protocol_scheme).equals(""))
		{
			AppEventsLogger logger = AppEventsLogger.newLogger(this, getString(R.string.facebook_app_id));
			logger.logEvent("Android - " + eventName);

			Log.d(TAG, "fbLogAppEvent " + eventName);
		}
	}


	/**
	 * Creates one fragment per tab position from the static tab indices and remembers the current
	 * primary page.
	 */
	class SectionsPagerAdapter extends FragmentPagerAdapter
	{

		/**
		 * Updated in setPrimaryItem; getCurrentFragment returns it.
		 */
		private Fragment primaryFragment;

		SectionsPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}


		Fragment getPrimaryFragment() {
			return primaryFragment;
		}


		@Override
		public CharSequence getPageTitle(int position)
		{
			// Tabs show icons only; setupTabs supplies them.
			return "";
		}


		/**
		 * Tab positions are compared with the static indices, so a position matching none of them
		 * falls back to a placeholder; -1 indices never match.
		 */
		@Override
		public Fragment getItem(int position)
		{
			// Create the fragment for the given page
			Fragment fragment;
			if (position == menuTabIndex)
			{
				fragment = MenuWrapperFragment.newInstance();
			}
			else if (position == mediaTabIndex)
			{
				fragment = MediaWrapperFragment.newInstance();
			}
			else if (position == playTabIndex)
			{
				fragment = PlayFragment.newInstance();
			}
			else if (position == chartTabIndex)
			{
				fragment = ChartWrapperFragment.newInstance();
			}
			else if (position == accountTabIndex)
			{
				fragment = SettingsFragment.newInstance();
			}
			else
			{
				// The placeholder receives a 1-based section number, so position 0 would show
				// section 1.
				fragment = SectionFragment.newInstance(position + 1);
			}

			return fragment;
		}


		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object)
		{
			if (getPrimaryFragment() != object)
			{
				primaryFragment = (Fragment)object;
			}
			super.setPrimaryItem(container, position, object);
		}


		@Override
		public int getItemPosition(Object object)
		{
			// POSITION_NONE makes the pager treat every page as changed when notifyDataSetChanged
			// is called, as reloadPlayer does.
			return POSITION_NONE;
		}


		@Override
		public int getCount()
		{
			// Positions run from 0 to accountTabIndex; for example the basic layout has play at 0
			// and account at 1, so there are 2 pages.
			return accountTabIndex + 1;
		}

	}


	/**
	 * Sets the toolbar title for a tab; a position matching no tab leaves it empty.
	 */
	private void updateTabTitle(int tab)
	{
		String title = "";

		if (tab == menuTabIndex)
		{
			if (isMenuEnabled())
			{
				AppConfig config = RadioTelveniaApplication.getRadioResult();
				title = config.getChannelName();
			}
			else
			{
				title = getString(R.string.tab_menu_name);
			}
		}
		else if (tab == mediaTabIndex)
		{
			title =  getString(R.string.tab_media_name);
		}
		else if (tab == playTabIndex)
		{
			// The play tab shows the station's default artist when it has one, otherwise the
			// channel name.
			if (PlayFragment.defaultArtist != null && !PlayFragment.defaultArtist.equals("") )
			{
				title = PlayFragment.defaultArtist;
			}
			else
			{
				title = config.getChannelName();
			}
		}
		else if (tab == chartTabIndex)
		{
			title =  getString(R.string.tab_chart_name);
		}
		else if (tab == accountTabIndex)
		{
			// The last tab is an account page only when both player and account are enabled;
			// otherwise it is titled as settings.
			if (config.isPlayerEnabled() && config.isAccountEnabled())
				{ title =  getString(R.string.tab_user_name); }
			else
				{ title =  getString(R.string.tab2_name); }
		}

		titleView.setText(title);
	}

	/**
	 * Picks each tab's icon from its role; throws for a position beyond the configured tabs.
	 */
	private int getTabIcon(int tab)
	{
		int iconId;

		if (tab == menuTabIndex)
		{
			int menuIcon = 0;

			// Each present menu section sets one bit. A single section gets its own icon; several,
			// or menuMode other than 0, leave a value matching no single bit.
			if (config.getThemeColors().menuMode == 0) // dynamic icon
			{
				if (config.getNewsTab() != null && !RadioTelveniaApplication.getRadioResult().getNewsTab().newsUrl.equals(""))
					{ menuIcon |= 1; }
				if (config.getLastSongsTab() != null)
					{ menuIcon |= 2; }
				if (config.getPodcastTab() != null)
					{ menuIcon |= 4; }
				if (config.getVideoPodcastTab() != null)
					{ menuIcon |= 8; }
				if (config.getPlanningTab() != null)
					{ menuIcon |= 16; }
			}

			// Example: news (1) and podcast (4) give 5, which matches no case, so the generic menu
			// icon is used.
			switch(menuIcon)
			{
				case 1: iconId = R.drawable.ic_ms_timer; break;
				case 2: iconId = R.drawable.ic_ms_calendar; break;
				case 4: iconId = R.drawable.ic_ms_globe; break;
				case 8: iconId = R.drawable.ic_ms_headphone; break;
				case 16: iconId = R.drawable.ic_ms_video_podcast; break;
				default: iconId = R.drawable.ic_ms_menu; break; // none or several menu tabs
			}
		}
		else if (tab == mediaTabIndex)
		{
			iconId = R.drawable.ic_photo_filter;
		}
		else if (tab == playTabIndex)
		{
			iconId = R.drawable.ic_play_circle_outline_white_24dp;
		}
		else if (tab == chartTabIndex)
		{
			iconId = R.drawable.ic_chart_24dp;
		}
		else if (tab == accountTabIndex)
		{
			if (config.isPlayerEnabled() && config.isAccountEnabled())
				{ iconId = R.drawable.ic_account_circle_white_24dp; }
			else
				{ iconId = R.drawable.ic_settings_24dp; }
		}
		else
		{
			throw new IllegalArgumentException("No icon id for the given tab id");
		}

		return iconId;
	}


	/**
	 * Sets every tab's icon and tint, the play bar visibility and the title for the selected tab;
	 * the listener is registered only on the first call.
	 */
	private void setupTabs(int selectedTab)
	{
		for (int i=0; i<tabLayout.getTabCount(); i++)
		{
			tabLayout.getTabAt(i).setIcon(getTabIcon(i));

			// The selected tab uses the theme's selected color; every other tab is tinted light
			// grey.
			tabLayout.getTabAt(i).getIcon().setColorFilter(
				(i == selectedTab) ? tabSelectedColor : ContextCompat.getColor(this, R.color.light_grey),
				PorterDuff.Mode.SRC_IN);
		}

		if (selectedTab == playTabIndex || !config.isPlayerEnabled()) { playBar.setVisibility(View.GONE); }
		updateTabTitle(selectedTab);

		// The listener is attached only on the first call. Later calls, such as from
		// reloadPlayer, only refresh icons, colors and the title.
		if (tabsInitialized) { return; }
		tabsInitialized = true;

		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
		{
			@Override
			public void onTabReselected(TabLayout.Tab tab)
			{
				// Reselecting runs the same handling, so tapping the current wrapper tab again
				// returns it to its root screen.
				onTabSelected(tab);
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab)
			{
				try
				{
					tab.getIcon().setColorFilter(
						ContextCompat.getColor(MainActivity.this, R.color.light_grey), PorterDuff.Mode.SRC_IN);
				}
				catch (NullPointerException e)
				{
					Log.e(TAG, e.toString());
				}
			}

			@Override
			public void onTabSelected(TabLayout.Tab tab)
			{
				// Choosing a tab while the full-screen container is up returns to the pager.
				if (viewPager.getVisibility() == View.GONE)
				{
					viewPager.setVisibility(View.VISIBLE);
					fragmentContainer.setVisibility(View.GONE);
					backButton.setVisibility(View.GONE);
				}

				try
				{
					tab.getIcon().setColorFilter(tabSelectedColor, PorterDuff.Mode.SRC_IN);
				}
				catch (NullPointerException e)
				{
					Log.e(TAG, e.toString());
				}

				// The play page has its own controls, so the bottom play bar hides there and shows
				// on every other tab.
				if (tab.getPosition() == playTabIndex)
				{ hidePlayBar(); }
				else
				{ showPlayBar(); }

				if (tab.getPosition() == menuTabIndex || tab.getPosition() == mediaTabIndex || tab.getPosition() == chartTabIndex)
				{
					int anchorViewId = -1;

					if (tab.getPosition() == menuTabIndex) { anchorViewId = R.id.menu_wrapper_anchor; }
					else if (tab.getPosition() == mediaTabIndex) { anchorViewId = R.id.media_wrapper_anchor; }
					else if (tab.getPosition() == chartTabIndex) { anchorViewId = R.id.chart_wrapper_anchor; }

					FragmentManager fm = getCurrentFragment().getChildFragmentManager();
					Fragment fragment = fm.findFragmentById(anchorViewId);

					// When a wrapper tab shows a non-root child, its child stack is popped back to
					// one entry, which leaves the tab's root screen.
					if (fragment != null &&
					!(fragment instanceof MenuFragment) &&
					!(fragment instanceof PhotoFragment) &&
					!(fragment instanceof CategoryListFragment))
					{
						int frag = fm.getBackStackEntryCount();

						if (frag > 1)
						{
							// Pops frag - 1 times, which is one fewer than the count getBackStackEntryCount()
							// returned.
							for (int i=1; i<frag; i++)
							{
								fm.popBackStack();
							}
						}
					}
				}

				updateTabTitle(tab.getPosition());
			}
		});
	}


	/**
	 * Colors tab 0 as selected; onCreate then moves the pager to startTabIndex through selectTab.
	 */
	private void selectStartTab()
	{
		setupTabs(0);
	}


	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class SectionFragment extends Fragment
	{

		/**
		 * Stores the section number in the fragment arguments so it is restored when the fragment
		 * is recreated.
		 */
		public static SectionFragment newInstance(int sectionNumber)
		{
			SectionFragment fragment = new SectionFragment();
			Bundle args = new Bundle();
			args.putInt("section_number", sectionNumber);
			fragment.setArguments(args);
			return fragment;
		}


		@Override
		public View onCreateView(LayoutInflater inflater,
							  ViewGroup container,
							  Bundle savedInstanceState)
		{
			View rootView = inflater.inflate(R.layout.place_holder_fragment_main, container, false);
			if (getArguments() != null)
			{
				TextView textView = rootView.findViewById(R.id.section_label);
				textView.setText(getString(
					R.string.section_format,
					getArguments().getInt("section_number")
				));
			}
			return rootView;
		}
	}


	/**
	 * Finds the favorites fragment by its TAG and switches it to edit mode; this throws if no
	 * fragment with that tag is attached.
	 */
	public void onFavoriteRecordLongClick(View v)
	{
		FavoritesFragment f = ((FavoritesFragment) getSupportFragmentManager().findFragmentByTag(FavoritesFragment.TAG));
		f.setEditMode(true);
	}


	/**
	 * Builds the whole screen. Order matters: tab indices before the pager adapter, the media
	 * session and notification manager before anything that can refresh the notification, and
	 * colors from applyTheme before any view is tinted.
	 */
	@Override
	@SuppressLint("SourceLockedOrientationActivity")
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Runs before the null check below; with no config, getAppVersionType returns an empty
		// string and the five-tab layout is used.
		configureTabIndices();

		// Portrait for phones only
		if (!isTablet()) { setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); }

		instance = this;
		appContext = getApplicationContext();
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		config = RadioTelveniaApplication.getRadioResult();
		// Without a loaded config nothing on this screen can be built, so the activity closes.
		if (config == null)
		{
			finish();
			return;
		}

		// updateVolumeIcons further down ends in refreshPlaybackState, which needs the session
		// token, so the session must exist first.
		initMediaSession();

		// Get the notification manager:
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Create the NotificationChannel (API 26+)
		createNotificationChannel();

		applyTheme();
		(new MyOneSignal(this)).initOneSignal();

		// Background image
		LinearLayout mainLayout = findViewById(R.id.container);
		Bitmap bitmap = config.getBackgroundBitmap();

		if (bitmap != null)
		{
			mainLayout.setBackground(new BitmapDrawable(getResources(), bitmap));
		}

		// Drawing system bar backgrounds is required for setStatusBarColor to take effect.
		Window window = getWindow();
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(statusBarColor);

		toolbar = findViewById(R.id.toolbar);
		toolbar.setBackgroundColor(primaryColor);
		toolbar.setTitleTextColor(toolbarTextColor);
		toolbar.setSubtitleTextColor(toolbarTextColor);

		titleView = findViewById(R.id.main_textview_title);
		titleView.setTextColor(toolbarTextColor);

		fragmentContainer = findViewById(R.id.main_anchor_point);

		backButton = findViewById(R.id.back_imagebutton);
		backButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				handleBackPress();
			}
		});

		mailButton = findViewById(R.id.mail_imagebutton);
		mailButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		mailButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showFragment(ContactFragment.newInstance());
			}
		});

		infoButton = findViewById(R.id.info_imagebutton);
		logoView = findViewById(R.id.toolbar_logo);

		// Logo type 1 shows the config logo in the toolbar as the info button; otherwise the plain
		// info icon is used.
		if (RadioTelveniaApplication.getRadioResult().getThemeColors().logoType == 1)
		{
			logoView.setImageBitmap(RadioTelveniaApplication.getRadioResult().getLogo());
			logoView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					showFragment(InfoFragment.newInstance());
				}
			});
			logoView.setVisibility(View.VISIBLE);
			infoButton.setVisibility(View.GONE);
		}
		else
		{
			infoButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
			infoButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
					{ showFragment(InfoFragment.newInstance()); }
			});
		}

		frequencyButton = findViewById(R.id.freq_imagebutton);
		frequencyButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		frequencyButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showFragment(FrequencyFragment.newInstance());
			}
		});

		AppConfig2 frequency = RadioTelveniaApplication.getRadioResult().getFrequency();
		// The frequency button appears only when the config provides frequency data.
		frequencyButton.setVisibility((frequency == null) ? View.GONE : View.VISIBLE);

		playBar = findViewById(R.id.play_bar_view);
		playBar.setBackgroundColor(playBarColor);

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Both seek bars and the icons work in the stream's own steps, so these values define
		// their range.
		maxVolume = Objects.requireNonNull(audioManager).getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		currentVolume = Objects.requireNonNull(audioManager).getStreamVolume(AudioManager.STREAM_MUSIC);

		volumeLayout = findViewById(R.id.playbar_volume_layout);
		infoLayout = findViewById(R.id.playbar_info_layout);

		volumeSeekBar = findViewById(R.id.playbar_volume_seek_bar);
		volumeSeekBar.setMax(maxVolume);
		volumeSeekBar.setProgress(currentVolume);
		volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { }

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Flag 0 changes the volume without showing the system volume panel; the new time
				// keeps the volume row open.
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
				currentVolume = progress;
				lastVolumeChangeTime = SystemClock.uptimeMillis();
				updateVolumeIcons();
			}
		});

		volumeButton = findViewById(R.id.playbar_volume_button);
		updateVolumeIcons();
		volumeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Passing true closes the row when it is already open.
				showVolumeBar(true);
			}
		});

		meterLayout = findViewById(R.id.main_meter_view);
		meterLayout.setBackgroundColor(meterBackgroundColor);
		leftMeter = findViewById(R.id.db_level_progress_bar_left);
		AppUtils.setupProgressBar(leftMeter, meterColor, meterBackgroundColor);
		rightMeter = findViewById(R.id.db_level_progress_bar_right);
		AppUtils.setupProgressBar(rightMeter, meterColor, meterBackgroundColor);

		initPagerAdapter();

		// Set up the ViewPager with the sections adapter.
		viewPager = findViewById(R.id.pager);
		// All pages are kept alive by the offscreen limit, so getFragment(playTabIndex) can reach
		// PlayFragment from any tab.
		viewPager.setAdapter(pagerAdapter);

		// Set pager tab count to keep all pages offscreen
		viewPager.setOffscreenPageLimit((pagerAdapter.getCount() - 1));

		tabLayout = findViewById(R.id.tbl);
		tabLayout.setBackgroundColor(tabBarColor);
		// Creates one tab per adapter page; titles are empty, so icons are set next by
		// selectStartTab.
		tabLayout.setupWithViewPager(viewPager);

		selectStartTab();

		// The start tab must be set before initStartup and before any back press, since
		// goToStartTab compares against it.
		startTabIndex = isMenuEnabled() ? menuTabIndex : playTabIndex;
		selectTab(startTabIndex);

		initStartup();
	}


	/**
	 * Returning false leaves these key events to default handling elsewhere.
	 */
	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event)
	{
		return false;
	}


	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event)
	{
		return false;
	}


	/**
	 * Returning false without calling super means the activity's default key-up back handling does
	 * not run, so back is handled only by handleBackPress in onKeyDown.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		return false;
	}


	// Catch hardware buttons for volume control
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The play page's seek bar, if present, is updated instead of the play bar's when the play
		// tab is selected.
		AppCompatSeekBar playVolumeSeekBar = findViewById(R.id.play_volume_seek_bar);
		Fragment fragment;

		switch (keyCode)
		{
			case KeyEvent.KEYCODE_VOLUME_UP:
			{
				// The new level is predicted as one step above the stream's current volume, before
				// any change is applied.
				MainActivity.currentVolume = Objects.requireNonNull(MainActivity.audioManager).getStreamVolume(AudioManager.STREAM_MUSIC) + 1;

				if (tabLayout.getSelectedTabPosition() == MainActivity.playTabIndex)
				{
					if (playVolumeSeekBar != null)
					{
						playVolumeSeekBar.setProgress(MainActivity.currentVolume);

						fragment = getCurrentFragment();
						if (fragment instanceof PlayFragment)
						{
							PlayFragment playFragment = (PlayFragment) fragment;
							playFragment.toggleVolumeSeekBar(false);
						}
					}
				}
				else
				{
					volumeSeekBar.setProgress(MainActivity.currentVolume);
					showVolumeBar(false);
				}

				// The video volume graphic on the play page is refreshed for every volume key
				// press, whichever tab is current.
				PlayFragment playFragment = (PlayFragment) getFragment(MainActivity.playTabIndex);
				playFragment.refreshVideoVolumeGraphic();
				break;
			}

			case KeyEvent.KEYCODE_VOLUME_DOWN:
			{
				MainActivity.currentVolume = Objects.requireNonNull(MainActivity.audioManager).getStreamVolume(AudioManager.STREAM_MUSIC) - 1;

				if (tabLayout.getSelectedTabPosition() == MainActivity.playTabIndex)
				{
					if (playVolumeSeekBar != null)
					{
						playVolumeSeekBar.setProgress(MainActivity.currentVolume);

						fragment = getCurrentFragment();
						if (fragment instanceof PlayFragment)
						{
							PlayFragment playFragment = (PlayFragment) fragment;
							playFragment.toggleVolumeSeekBar(false);
						}
					}
				}
				else
				{
					volumeSeekBar.setProgress(MainActivity.currentVolume);
					showVolumeBar(false);
				}

				PlayFragment playFragment = (PlayFragment) getFragment(MainActivity.playTabIndex);
				playFragment.refreshVideoVolumeGraphic();
				break;
			}

			case KeyEvent.KEYCODE_BACK:
			{
				// Back runs the same navigation as the toolbar back button.
				handleBackPress();
				break;
			}
		}

		return super.onKeyDown(keyCode, event);
	}


	/**
	 * Stops the level meter thread while the activity is in the background.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		paused = true;

		onPlaybackStop();
	}


	/**
	 * Restarts the meter when the activity returns to the foreground.
	 */
	@Override
	protected void onResume()
	{
		try
		{
			paused = false;
			super.onResume();
			onPlaybackStarted();
		}
		catch (IllegalArgumentException e)
		{
			Log.e(TAG, e.toString());
		}
	}


	/**
	 * In car mode the activity moves itself to the back right after startup, leaving the car
	 * screen in front.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);

		Log.d(TAG, "onPostCreate");
		logFacebookEvent("startup completed");

		if (MyAndroidAutoMusicService.isCarMode(this))
		{
			logFacebookEvent("android auto startup");
			Log.d(TAG, "IsCarUiMode 5");
			moveTaskToBack(true);
		}
	}


	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Clearing after super discards the saved fragment and view state, so a recreated activity
		// builds its pages afresh.
		outState.clear();
	}


	/**
	 * The pager position, which may differ from the visible screen while the full-screen container
	 * is shown.
	 */
	@Override
	public int getCurrentPosition()
	{
		return viewPager.getCurrentItem();
	}


	/**
	 * Rebuilds the pages and then reapplies icons, tints and title for the current tab; setupTabs
	 * does not add a second listener.
	 */
	@Override
	public void reloadPlayer()
	{
		Objects.requireNonNull(viewPager.getAdapter()).notifyDataSetChanged();
		setupTabs(viewPager.getCurrentItem());
	}


	/**
	 * Builds the ongoing media notification from PlayFragment's current song or station defaults,
	 * the stream state and the volume. Each button sends its own action to
	 * NotificationIntentService; the intents differ by action, so they yield distinct pending
	 * intents despite sharing request code 0.
	 */
	@Override
	public Notification buildNotification()
	{
		Intent notificationIntent = new Intent(getApplicationContext(), NotificationPlayerActivity.class);
		// Tapping the notification body opens NotificationPlayerActivity.
		PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		int notificationId = 0;

		Intent favoriteIntent = new Intent(this, NotificationIntentService.class);
		favoriteIntent.setAction("com.telvenia.radiomusicacademy.favorite");
		favoriteIntent.putExtra(NotificationCompat.EXTRA_NOTIFICATION_ID, notificationId);
		PendingIntent pendingFavoriteIntent = PendingIntent.getService(this, notificationId, favoriteIntent,
			PendingIntent.FLAG_UPDATE_CURRENT);

		Intent playIntent = new Intent(this, NotificationIntentService.class);
		playIntent.setAction("com.telvenia.radiomusicacademy.play");
		playIntent.putExtra(NotificationCompat.EXTRA_NOTIFICATION_ID, notificationId);
		PendingIntent pendingPlayIntent = PendingIntent.getService(this, notificationId, playIntent, 0);

		Intent volumeIntent = new Intent(this, NotificationIntentService.class);
		volumeIntent.setAction("com.telvenia.radiomusicacademy.volume");
		volumeIntent.putExtra(NotificationCompat.EXTRA_NOTIFICATION_ID, notificationId);
		PendingIntent pendingVolumeIntent = PendingIntent.getService(this, notificationId, volumeIntent, 0);

		Intent prevIntent = new Intent(this, NotificationIntentService.class);
		prevIntent.setAction("com.telvenia.radiomusicacademy.prev");
		prevIntent.putExtra(NotificationCompat.EXTRA_NOTIFICATION_ID, notificationId);
		PendingIntent pendingPrevIntent = PendingIntent.getService(this, notificationId, prevIntent, 0);

		Intent nextIntent = new Intent(this, NotificationIntentService.class);
		nextIntent.setAction("com.telvenia.radiomusicacademy.next");
		nextIntent.putExtra(NotificationCompat.EXTRA_NOTIFICATION_ID, notificationId);
		PendingIntent pendingNextIntent = PendingIntent.getService(this, notificationId, nextIntent, 0);

		int favoriteIconId = R.drawable.ic_ms_heart;
		// The heart is filled when the current song is a favorite.
		if (PlayFragment.currentSong != null)
		{
			if (PlayFragment.currentSong.isFavorite())
				{ favoriteIconId = R.drawable.ic_ms_heart_filled; }
		}

		// Any active channel state other than stopped or paused shows the pause icon.
		int currentStatus = BASS.BASS_ChannelIsActive(PlayFragment.getStreamHandle());
		int playIconId;
		if (currentStatus != BASS.BASS_ACTIVE_STOPPED && currentStatus != BASS.BASS_ACTIVE_PAUSED)
		{ playIconId = R.drawable.ic_if_notification_pause; }
		else
		{ playIconId = R.drawable.ic_if_notification_play; }

		int volumeIconId;
		// Only a volume of exactly 0 shows the muted icon; every other level shows the full icon.
		if (currentVolume == 0)
			{ volumeIconId = R.drawable.ic_volume_0_24dp; }
		else
			{ volumeIconId = R.drawable.ic_volume_3_24dp; }

		// The channel id "527" must match the one registered in createNotificationChannel.
		// refreshPlaybackState posts the notification under the same number as its id.
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "527")
			.setVisibility(Notification.VISIBILITY_PUBLIC)
			.setSmallIcon(R.drawable.ic_music_note_white_24dp)
			.setColor(primaryColor)
			.setContentIntent(pendingIntent)
			.setContentTitle((PlayFragment.currentSong != null) ? PlayFragment.currentSong.artist : PlayFragment.defaultArtist)
			.setContentText((PlayFragment.currentSong != null) ? PlayFragment.currentSong.title : PlayFragment.defaultTitle)
			.setLargeIcon((PlayFragment.customCover != null) ? PlayFragment.customCover : PlayFragment.defaultLogo);

		// actionCount is the index of the play button in the compact view. Example: favorite plus
		// skip buttons give favorite, previous, play, next, so play is at 2; with skip buttons
		// alone play is at 1; with neither it is at 0.
		int actionCount = 0;
		// The favorite button is offered only when no station is set and accounts are enabled.
		if (RadioTelveniaApplication.currentStation == null && RadioTelveniaApplication.getRadioResult().isAccountEnabled())
		{
			mBuilder.addAction(favoriteIconId, "favor", pendingFavoriteIntent); // heart = favorite
			actionCount++;
		}

		// Previous and next appear with a current station or with more than one configured
		// station; otherwise play is the only transport button.
		if (RadioTelveniaApplication.currentStation != null || RadioTelveniaApplication.getRadioResult().getStations().size() > 1)
		{
			mBuilder.addAction(R.drawable.ic_skip_previous_32dp, "prev", pendingPrevIntent);
			mBuilder.addAction(playIconId, "play", pendingPlayIntent);
			mBuilder.addAction(R.drawable.ic_skip_next_32dp, "next", pendingNextIntent);
			actionCount++;
		}
		else
		{
			mBuilder.addAction(playIconId, "play", pendingPlayIntent);
		}

		// The volume button is added only when no station is set.
		if (RadioTelveniaApplication.currentStation == null)
			{ mBuilder.addAction(volumeIconId, "vol", pendingVolumeIntent); }

		// MediaStyle ties the notification to the media session so system controls use the same
		// session.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			androidx.media.app.NotificationCompat.MediaStyle mpStyle = new androidx.media.app.NotificationCompat.MediaStyle();
			mpStyle.setShowActionsInCompactView(new int[]{actionCount}); // Show play/pause in compact view
			mpStyle.setMediaSession(mediaSession.getSessionToken());
			mBuilder.setStyle(mpStyle);
		}

		Notification notification = mBuilder.build();
		// Clearing defaults turns off default sound, vibration and lights for this notification.
		notification.defaults = 0;

		return notification;
	}


	/**
	 * Only flags the meter loop; the loop ends at its next checkpoint, which comes every 5 ticks
	 * of 100 ms, so up to about half a second later.
	 */
	@Override
	public void onPlaybackStop()
	{
		// Stops the meter thread
		meterStopped = true;
	}


	/**
	 * Reads the autoplay preference, defaulting to defaultAutoplay when unset.
	 */
	@Override
	public Boolean shouldAutoPlay()
	{
		return preferences.getBoolean(getString(R.string.sp_key_settings_autoplay), defaultAutoplay);
	}


	/**
	 * Reposts the notification and pushes metadata to either the car-mode service or the Bluetooth
	 * media session. Nothing happens when the player is disabled or a schedule update is running.
	 */
	@Override
	public void refreshPlaybackState()
	{
		if (config.isPlayerEnabled() && !PlayFragment.isScheduleUpdating())
		{
			Notification notification = buildNotification();
			notificationManager.notify(Integer.valueOf("527"), notification);

			String artist = (PlayFragment.currentSong != null) ? PlayFragment.currentSong.artist : PlayFragment.defaultArtist;
			String title = (PlayFragment.currentSong != null) ? PlayFragment.currentSong.title : PlayFragment.defaultTitle;
			// The album field carries the station's default artist when set, otherwise the channel
			// name.
			String album = (!PlayFragment.defaultArtist.equals("")) ? PlayFragment.defaultArtist : RadioTelveniaApplication.getRadioResult().getChannelName();

			if (MyAndroidAutoMusicService.isCarMode(this))
			{
				Log.d(TAG, "IsCarUiMode 6a true");
				pushAndroidAutoMetadata(title, artist, album);
			}
			else
			{
				Log.d(TAG, "IsCarUiMode 6b false");
				pushBluetoothMetadata(artist, title, album);
			}
		}
	}


	@Override
	public void refreshFavorites()
	{
		FavoritesFragment frag = (FavoritesFragment)getSupportFragmentManager().findFragmentByTag(FavoritesFragment.TAG);
		if (frag != null)
		{
			frag.refreshFavorites();
		}
	}


	/**
	 * Stores the latest title, subtitle, album and state in the car service's static fields and
	 * sends a local broadcast only when they change; one broadcast asks for a cover update, the
	 * other for a state update.
	 */
	private void pushAndroidAutoMetadata(String title, String artist, String album)
	{
		if (!title.equals(MyAndroidAutoMusicService.lastTitle) || !artist.equals(MyAndroidAutoMusicService.lastSubtitle) ||
		!album.equals(MyAndroidAutoMusicService.lastAlbum))
		{
			// Only refresh cover if the track has changed
			MyAndroidAutoMusicService.lastTitle = title;
			MyAndroidAutoMusicService.lastSubtitle = artist;
			MyAndroidAutoMusicService.lastAlbum = album;
			Intent intent = new Intent("AndroidAutoNotifyIntentFilter")
				.setAction("AndroidAutoIntentActionUpdateCover");
			LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
		}

		// Only PLAYING or PAUSED is reported, so buffering counts as playing when the channel is
		// active.
		int state = BASS.BASS_ChannelIsActive(PlayFragment.getStreamHandle());
		int appState;
		if (state != BASS.BASS_ACTIVE_STOPPED && state != BASS.BASS_ACTIVE_PAUSED)
			{ appState = PlaybackState.STATE_PLAYING; }
		else
			{ appState = PlaybackState.STATE_PAUSED; }

		if (appState != MyAndroidAutoMusicService.lastState)
		{
			// Only refresh state if the playback state has changed
			MyAndroidAutoMusicService.lastState = appState;
			Intent intent = new Intent("AndroidAutoNotifyIntentFilter")
				.setAction("AndroidAutoIntentActionUpdateState");
			LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
		}

	}


	@Override
	public Boolean appIsInPause()
	{
		return paused;
	}


	/**
	 * True when the config has a media config; initAdMob uses it to decide whether an ad banner
	 * may be shown at all.
	 */
	@Override
	public Boolean isBannerVisible()
	{
		return (RadioTelveniaApplication.getRadioResult().getMediaConfig() != null);
	}


	@Override
	public void onPlaybackStarted()
	{
		// The meter runs only when the meter setting is on; isMeterEnabled returns that preference, which
		// defaults to true. Clearing meterStopped here lets a new thread run after onPause has
		// stopped the previous one.
		if (!isMeterEnabled()) { return; }
		meterStopped = false;

		// The meter thread waits 100 ms, then runs only if it wins meterLock, so a second start
		// while one thread is metering ends at once.
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					Thread.sleep(100l);
				}
				catch (InterruptedException e)
				{
					Log.e(TAG, e.toString());
				}

				// Try to lock mutex to avoid overlapping DB levels thread
				if (meterLock.tryLock())
				{
					try
					{
						// Waits up to 20 × 250 ms = 5 s for the stream to reach PLAYING before
						// metering starts anyway.
						int playAttempt = 0;

						// Wait for startup buffering
						while (playAttempt < 20 && BASS.BASS_ChannelIsActive(PlayFragment.getStreamHandle()) != BASS.BASS_ACTIVE_PLAYING)
						{
							try
							{
								Thread.sleep(250l);
							}
							catch (InterruptedException e)
							{
								Log.e(TAG, e.toString());
							}

							playAttempt++;
						}

						final int channel = PlayFragment.getStreamHandle();
						// Progress runs from 0 to 1000 so level values from 0 to 1 map to whole
						// steps.
						leftMeter = findViewById(R.id.db_level_progress_bar_left);
						leftMeter.setMax(1000);
						rightMeter = findViewById(R.id.db_level_progress_bar_right);
						rightMeter.setMax(1000);
						float[] levels = new float[2];

						double counter = 0;
						do
						{
							try
							{
								Thread.sleep(100l);
							}
							catch (InterruptedException e)
							{
								Log.e(TAG, e.toString());
							}

							// Reads left and right levels of the channel into levels[0] and
							// levels[1] with a 0.02 window length.
							BASS.BASS_ChannelGetLevelEx(channel, levels, 0.02f, BASS.BASS_LEVEL_STEREO);

							// Example: a left level of 0.42 gives progress 420.
							leftMeter.setProgress((int) (levels[0] * 1000));
							rightMeter.setProgress((int) (levels[1] * 1000));

							counter++;
						}
						// The channel state is checked every 5th tick
						while ((counter % 5) != 0 || (BASS.BASS_ChannelIsActive(channel) == BASS.BASS_ACTIVE_PLAYING && !meterStopped));

						// Both bars drop to zero once metering ends, so a stopped stream does not
						// leave a frozen level.
						leftMeter.setProgress(0);
						rightMeter.setProgress(0);
					}
					finally
					{
						meterLock.unlock();
					}
				}
			}
		};

		// A plain thread that ends by itself once the loop exits; it is not kept or joined.
		Thread meterThread = new Thread(runnable);
		meterThread.start();
	}

	// *** End of interface compliance methods ***

}
