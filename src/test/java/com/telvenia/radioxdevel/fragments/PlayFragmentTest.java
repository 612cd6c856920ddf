/*
 * Exercises the player end to end through MainActivity as TestServer.launch starts it, with BASS
 * decoding the audio. Every test begins with launch, which frees BASS and clears the static state
 * that PlayFragment, PlayVideoActivity, PodcastDetailsFragment and the application keep across
 * tests, then sets autoplay. The @After method destroys the playback service, frees BASS and
 * interrupts any thread still running PlayFragment's nested code. waitFor is the central wait:
 * while TestServer idles the main looper, it turns each recorded PlayService start into a real
 * service start, because Robolectric only records such starts. Assertions read the BASS channel's
 * state and URL, the fragment's views, notifications, started intents and the shared static
 * fields.
 */
package com.telvenia.radioxdevel.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvenia.radiomusicacademy.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.MyAndroidAutoMusicService;
import com.telvenia.radioxdevel.NotificationIntentService;
import com.telvenia.radioxdevel.PlayVideoActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.TestServer;
import com.telvenia.radioxdevel.model.AppConfig2;
import com.telvenia.radioxdevel.model.Podcast;
import com.telvenia.radioxdevel.model.Song;
import com.telvenia.radioxdevel.utils.RadioApi;
import com.un4seen.bass.BASS;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

/** What the player does, each from its start, against the radio server stand-in and its ICY stream. */
@RunWith(RobolectricTestRunner.class)
public class PlayFragmentTest {

    /**
     * The activity from the latest launch; helpers such as notificationAction build from it.
     */
    MainActivity main;
    /**
     * The fragment at MainActivity.playTabIndex, which view and text read from.
     */
    PlayFragment play;
    ServiceController<PlayFragment.PlayService> service;

    /** Launches the app with the autoplay setting given, and finds its player. */
    void launch(boolean autoplay) throws Exception {
        // The activities of earlier tests are never destroyed (that ends the process), so their
        // players never freed BASS as the player's onDestroy does; nor reset the shared state.
        BASS.BASS_Free();
        // Each of these statics would otherwise carry a previous test's service flag, buffering
        // flag, song, podcast list or station into this one.
        PlayFragment.serviceStarted = false;
        PlayFragment.isBuffering = false;
        PlayFragment.currentSong = null;
        PlayFragment.setScheduleUpdating(false);
        PlayFragment.videoPaused = false;
        PlayFragment.customCover = null;
        PlayVideoActivity.videoView = null;
        PlayVideoActivity.setSavedPlaying(null);
        PodcastDetailsFragment.podcastList = null;
        PodcastDetailsFragment.podcastIndex = null;
        RadioTelveniaApplication.currentStation = null;
        Application app = RuntimeEnvironment.getApplication();
        // commit() writes the setting synchronously, so it is in place before the app reads it
        // during launch.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.sp_key_settings_autoplay), autoplay).commit();
        main = TestServer.launch();
        play = (PlayFragment) main.getFragment(MainActivity.playTabIndex);
        // Fails at once if no player fragment sits at the play tab index, rather than with a later
        // null pointer.
        assertNotNull(play);
    }

    /**
     * The process outlives the test (its activity can't be destroyed): stop the stream, and wake the
     * player's background loops until they see it stopped and end, so nothing of this test reaches the next.
     */
    @After
    public void stopThePlayer() throws Exception {
        if (service != null) service.destroy(); // as the process's end would
        BASS.BASS_Free();
        PlayFragment.setScheduleUpdating(false);
        // The wait is bounded to 10 seconds, so a loop that ignores interrupts cannot hang the
        // suite.
        long end = System.currentTimeMillis() + 10000;
        boolean running = true;
        while (running && System.currentTimeMillis() < end) {
            running = false;
            // Every live thread's stack is scanned; a thread other than this one that is running
            // code of a class named PlayFragment$something is interrupted, which wakes it from a
            // sleep or wait so it can see the stopped stream and return.
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                for (StackTraceElement frame : thread.getValue()) {
                    if (thread.getKey() != Thread.currentThread()
                            && frame.getClassName().startsWith(PlayFragment.class.getName() + "$")) {
                        thread.getKey().interrupt();
                        // One such thread is enough to run another pass, so the loop ends only on
                        // a pass that finds none, or when the time runs out.
                        running = true;
                        // After the first matching frame the thread has been handled, so its
                        // remaining frames are not checked.
                        break;
                    }
                }
            }
            // Main-looper work that the ending loops posted runs here, and the short sleep gives
            // those threads time to finish.
            idle(100);
            Thread.sleep(20);
        }
        // Drains whatever the ended threads posted last.
        idle(1000);
    }

    /** Idles the main looper while Android would run the services the player starts (PlayService). */
    boolean waitFor(long ms, BooleanSupplier done) throws Exception {
        // The condition goes to TestServer.idleUntil with the time limit, and its boolean is
        // returned, so callers wrap it in assertTrue.
        return TestServer.idleUntil(ms, () -> {
            Intent started;
            // Every start intent Robolectric recorded is consumed, not only the newest, so none is
            // left over for a later wait.
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                // Only PlayService starts are served; intents without a component, or for other
                // services, are dropped.
                if (started.getComponent() != null
                        && started.getComponent().getClassName().equals(PlayFragment.PlayService.class.getName())) {
                    // The service is built and created once, so later starts reach the same
                    // instance, as Android sends onStartCommand to a service that is already
                    // running.
                    if (service == null) {
                        service = Robolectric.buildService(PlayFragment.PlayService.class, started).create();
                    }
                    service.withIntent(started).startCommand(0, 1);
                }
            }
            // The caller's condition is checked only after pending service starts have been
            // handled, so it sees their effects.
            return done.getAsBoolean();
        });
    }

    void idle(long ms) {
        // Runs every main-looper task that falls due within the next ms of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static int state() {
        // BASS_ChannelIsActive on the player's current stream, compared by the tests with
        // BASS_ACTIVE_PLAYING and BASS_ACTIVE_STOPPED.
        return BASS.BASS_ChannelIsActive(PlayFragment.getStreamHandle());
    }

    View view(int id) {
        return play.getView().findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    static int iconOf(View button) {
        // Icons are compared by the drawable resource they were created from, for example
        // R.drawable.ic_ms_play against R.drawable.ic_ms_pause.
        return shadowOf(((ImageView) button).getDrawable()).getCreatedFromResId();
    }

    boolean playing() throws Exception {
        // True once BASS reports the channel playing and the fragment no longer flags buffering;
        // false if 15 seconds pass first.
        return waitFor(15000, () -> state() == BASS.BASS_ACTIVE_PLAYING && !PlayFragment.isBuffering);
    }

    static String BASS_url() {
        // The channel info's filename is the URL the stream was opened from, which tells which
        // station or episode is loaded.
        BASS.BASS_CHANNELINFO info = new BASS.BASS_CHANNELINFO();
        BASS.BASS_ChannelGetInfo(PlayFragment.getStreamHandle(), info);
        return info.filename;
    }

    static AppConfig2 station(int index) {
        // Position in the configured station list; the tests use 0 as the default station, 1 for
        // the one polled through a metadata provider and 2 for the video station.
        return RadioTelveniaApplication.getRadioResult().getStations().get(index);
    }

    /** Runs the notification's action with this title through NotificationIntentService, as a tap does. */
    void notificationAction(String title) throws Exception {
        // A fresh notification is built from the activity, so its actions match the player's
        // present state.
        Notification notification = main.buildNotification();
        for (Notification.Action action : notification.actions) {
            if (action.title.toString().equals(title)) {
                // The action's PendingIntent is not sent; its saved intent is given directly to a
                // newly created NotificationIntentService.
                Intent intent = shadowOf(action.actionIntent).getSavedIntent();
                Robolectric.buildService(NotificationIntentService.class, intent).create().startCommand(0, 1);
                return;
            }
        }
        // Reached when no action carries the title, for instance when that action is not on the
        // current notification.
        throw new AssertionError("no notification action " + title);
    }

    static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            // The "\\A" delimiter matches only at the start of input, so next() returns the whole
            // body as one token; an empty body makes next() throw NoSuchElementException.
            return s.useDelimiter("\\A").next();
        }
    }

    @Test
    public void playAndStopALiveStation() throws Exception {
        launch(false);
        View button = view(R.id.play_play_pause_button);
        // With autoplay off, nothing plays yet, so the button shows the play icon.
        assertEquals(R.drawable.ic_ms_play, iconOf(button));
        button.performClick();
        assertTrue(playing());
        assertEquals(R.drawable.ic_ms_pause, iconOf(button));
        // 527 is the id the service passed to startForeground, and the same notification is also
        // posted under that id.
        assertEquals(527, shadowOf(service.get()).getLastForegroundNotificationId());
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(manager).getNotification(527));

        button.performClick();
        // The icon change is awaited, since the stop takes effect through the looper and the
        // service rather than inside the click.
        assertTrue(waitFor(3000, () -> iconOf(button) == R.drawable.ic_ms_play));
        assertEquals(BASS.BASS_ACTIVE_STOPPED, state());
        // The fragment's static service flag is cleared when playback stops.
        assertFalse(PlayFragment.serviceStarted);
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        // the service stopped itself: once destroyed, the next play's broadcasts are not its own
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        // sendBroadcastSync delivers before it returns, so the check below sees that no receiver
        // put the destroyed service back into the foreground.
        LocalBroadcastManager.getInstance(main).sendBroadcastSync(new Intent("com.telvenia.radiomusicacademy.startforeground"));
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void theStreamTitleReachesTheScreenThroughTheSongLookup() throws Exception {
        launch(true); // autoplay starts the default station
        assertTrue(playing());
        // the stream's first title is "The Blue Lanterns - Harbour Lights"; the lookup finds it
        assertTrue(waitFor(10000, () -> text(R.id.play_title_text_view).equals("Harbour Lights")
                && PlayFragment.currentSong != null && "Night Ferry".equals(PlayFragment.currentSong.album)));
        assertEquals("The Blue Lanterns", text(R.id.play_artist_text_view));
        // The activity's playbar shows the same title as the player screen.
        assertEquals("Harbour Lights", ((TextView) main.findViewById(R.id.playbar_title_text_view)).getText().toString());
        // the cover goes to the logo through the flip and the package's LogoUpdater, which tags it
        assertTrue(waitFor(5000, () -> play.logoView.getTag() instanceof Bitmap));
        // The playbar logo draws the very bitmap that was tagged on the player's logo.
        assertEquals(play.logoView.getTag(), ((BitmapDrawable) play.playbarLogo.getDrawable()).getBitmap());
    }

    @Test
    public void aStationWithAMetadataProviderIsPolled() throws Exception {
        launch(true);
        assertTrue(playing());
        play.selectStation(station(1)); // its songs come from /api/nowplaying/radio2, not from the stream
        assertTrue(playing());
        // The expected artist comes from the station's provider URL and is read again on every
        // check, so a poll that has not arrived yet is retried until the limit; checked exceptions
        // are rethrown as AssertionError because BooleanSupplier cannot throw them.
        assertTrue(waitFor(10000, () -> {
            try {
                Song now = Song.parseSong(new JSONObject(get(station(1).metadataProviderUrl)), true);
                return PlayFragment.currentSong != null && now.artist.equals(text(R.id.play_artist_text_view));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }));
    }

    @Test
    public void nextAndPreviousStationFromTheButtonsAndTheNotification() throws Exception {
        launch(false);
        // While stopped, the artist line shows the station's name, which is how the switches below
        // are observed.
        assertEquals(station(0).name, text(R.id.play_artist_text_view));
        view(R.id.play_next_button).performClick();
        assertTrue(waitFor(3000, () -> text(R.id.play_artist_text_view).equals(station(1).name)));
        // Each switch gets 1.6 seconds of looper time, so the work it posted has run before the
        // next command.
        idle(1600);
        view(R.id.play_prev_button).performClick();
        assertTrue(waitFor(3000, () -> text(R.id.play_artist_text_view).equals(station(0).name)));
        idle(1600);

        // The notification's "next" and "prev" actions must switch stations the same way the
        // on-screen buttons do.
        notificationAction("next");
        assertTrue(waitFor(3000, () -> text(R.id.play_artist_text_view).equals(station(1).name)));
        idle(1600);
        notificationAction("prev");
        assertTrue(waitFor(3000, () -> text(R.id.play_artist_text_view).equals(station(0).name)));
    }

    @Test
    public void theChannelsDialogListsTheStationsAndSwitches() throws Exception {
        launch(false);
        view(R.id.play_channels_cardview).performClick();
        idle(100);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        assertEquals(RadioTelveniaApplication.getRadioResult().getStations().size(), list.getAdapter().getCount());
        // Dialog rows follow the station list order, so row 1 carries station(1)'s name.
        assertEquals(station(1).name, list.getAdapter().getItem(1));
        shadowOf(list).performItemClick(1);
        assertTrue(waitFor(3000, () -> text(R.id.play_artist_text_view).equals(station(1).name)));
    }

    @Test
    public void aPodcastPlaysFromItsDetailsSeeksGoesOnAndBackToLive() throws Exception {
        launch(false);
        // The "Interviews" category of the podcast feed, parsed the same way the app parses it.
        ArrayList<Podcast> list = Podcast.parseCategories(new JSONObject(get(RadioApi.getServerUrl() + "/feeds/podcasts.json"))).get("Interviews");
        // Index 0 makes the first episode the one that the cover click plays.
        main.showFragment(PodcastDetailsFragment.newInstance(list, 0));
        idle(500);
        PodcastDetailsFragment details = (PodcastDetailsFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.main_anchor_point);
        details.getView().findViewById(R.id.podcast_details_cover_imageview).performClick();
        assertTrue(playing());
        assertTrue(PlayFragment.isPodcast());
        assertEquals(View.VISIBLE, view(R.id.play_podcast_bottom_layout).getVisibility());
        SeekBar seek = (SeekBar) view(R.id.play_podcast_slider_seek_bar);
        // The seek bar counts seconds, so a max of at least 7 leaves room to seek to 6; the length
        // label must also have left its "--:--" placeholder.
        assertTrue(waitFor(5000, () -> seek.getMax() >= 7 && !text(R.id.play_podcast_timer_length).equals("--:--")));
        seek.setProgress(6);
        // setProgress does not end a touch, so onStopTrackingTouch, which performs the seek, is
        // called directly.
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        // The byte position converted to seconds must be at 6 or later, showing that the seek
        // reached BASS.
        assertTrue(BASS.BASS_ChannelBytes2Seconds(PlayFragment.getStreamHandle(),
                BASS.BASS_ChannelGetPosition(PlayFragment.getStreamHandle(), BASS.BASS_POS_BYTE)) >= 6);

        // the end of the episode moves on to the next one, which plays
        assertTrue(waitFor(15000, () -> PodcastDetailsFragment.podcastIndex == 1 && state() == BASS.BASS_ACTIVE_PLAYING));
        // Moving on to the next episode also makes it the current station.
        assertEquals(list.get(1).title, RadioTelveniaApplication.currentStation.title);
        idle(3000);
        // The next button moves from episode index 1 to 2.
        view(R.id.play_podcast_next_button).performClick();
        assertTrue(waitFor(10000, () -> PodcastDetailsFragment.podcastIndex == 2 && state() == BASS.BASS_ACTIVE_PLAYING));

        // Back to live ends podcast mode, shows the audio layout again and returns to station 0.
        view(R.id.play_podcast_back_to_live_cardview).performClick();
        assertTrue(waitFor(5000, () -> !PlayFragment.isPodcast()
                && view(R.id.play_audio_bottom_layout).getVisibility() == View.VISIBLE));
        assertEquals(station(0).name, text(R.id.play_artist_text_view));
    }

    @Test
    public void aPodcastPickedAfterTheVideoStationPlays() throws Exception {
        launch(false);
        play.selectStation(station(2));
        idle(500);
        // Starting the video creates the shared VideoView that the assertion below needs.
        view(R.id.play_video_play_pause_button).performClick();
        idle(500);
        assertNotNull(PlayVideoActivity.videoView);
        ArrayList<Podcast> list = Podcast.parseCategories(new JSONObject(get(RadioApi.getServerUrl() + "/feeds/podcasts.json"))).get("Interviews");
        main.showFragment(PodcastDetailsFragment.newInstance(list, 0));
        idle(500);
        main.getSupportFragmentManager().findFragmentById(R.id.main_anchor_point).getView()
                .findViewById(R.id.podcast_details_cover_imageview).performClick();
        assertTrue(playing());
        assertTrue(PlayFragment.isPodcast());
        // The episode's audio URL is what BASS has opened, so picking a podcast after the video
        // station moves playback back to BASS.
        assertEquals(list.get(0).audioUrl, BASS_url());
    }

    @Test
    public void theHeartAddsAndRemovesTheCurrentSong() throws Exception {
        launch(false);
        Song song = Song.SongBuilder.of("Mara Quinn", "Paper Planes").build();
        // A song set directly on the static field is what the heart acts on.
        PlayFragment.currentSong = song;
        View heart = view(R.id.play_heart_button);
        heart.performClick();
        // contains uses Song's equals, and each click toggles membership together with the filled
        // or empty heart icon.
        assertTrue(RadioTelveniaApplication.getFavoriteSongs().contains(song));
        assertEquals(R.drawable.ic_ms_heart_filled, iconOf(heart));
        heart.performClick();
        assertFalse(RadioTelveniaApplication.getFavoriteSongs().contains(song));
        assertEquals(R.drawable.ic_ms_heart, iconOf(heart));
    }

    @Test
    public void shareSongSendsTheShortenersLink() throws Exception {
        launch(false);
        String info = get(RadioApi.getSongInfoUrl("Mara Quinn", "Paper Planes"));
        // Parsing with false gives the song a share link from the song info, as the inline comment
        // says.
        PlayFragment.currentSong = Song.parseSong(new JSONObject(info), false); // as a station without a provider reads it
        assertTrue(PlayFragment.currentSong.hasShareLink);
        view(R.id.play_share_button).performClick();
        // A one-element array lets the lambda store the intent it finds, since lambdas capture
        // only effectively final locals.
        Intent[] chooser = new Intent[1];
        assertTrue(waitFor(5000, () -> (chooser[0] = shadowOf(main).getNextStartedActivity()) != null));
        // The share intent is wrapped in a chooser, and the send intent is carried in
        // EXTRA_INTENT.
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        String link = send.getStringExtra(Intent.EXTRA_TEXT);
        // The link itself is the failure message, so a wrong link shows up in the report.
        assertTrue(link, link.contains("/s/"));
        HttpURLConnection resolve = (HttpURLConnection) new URL(link).openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read instead of
        // the target page.
        resolve.setInstanceFollowRedirects(false);
        assertEquals(302, resolve.getResponseCode());
        assertTrue(resolve.getHeaderField("Location").contains("Paper"));
    }

    @Test
    public void theNewsTickerShowsTheStationsNews() throws Exception {
        launch(false);
        // The ticker text starts with six spaces of padding, and items are separated by "  ||  ",
        // so this checks the padding and the first two items.
        assertTrue(waitFor(5000, () -> text(R.id.play_audio_news_scroll_textview)
                .startsWith("      Traffic: roads clear in the city centre  ||  Weather")));
        assertEquals(View.VISIBLE, view(R.id.play_audio_news_scroll_layout).getVisibility());
    }

    @Test
    public void volumeFromTheSeekBarTheKeysAndMuteFromTheNotification() throws Exception {
        launch(false);
        // The play tab is selected first so the volume bar is on screen.
        main.selectTab(MainActivity.playTabIndex);
        idle(300);
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        SeekBar bar = (SeekBar) view(R.id.play_volume_seek_bar);
        // The seek bar's listener sets the music stream volume and MainActivity.currentVolume to
        // the same value.
        bar.setProgress(4);
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(4, MainActivity.currentVolume.intValue());

        // One volume-up key press raises 4 to 5 and moves the bar with it, keeping the bar
        // visible.
        main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(5, bar.getProgress());
        assertEquals(View.VISIBLE, bar.getVisibility());

        // The first "vol" action mutes to 0, and the second brings back the previous level, here
        // 5.
        notificationAction("vol");
        assertTrue(waitFor(3000, () -> MainActivity.currentVolume == 0));
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        notificationAction("vol");
        assertTrue(waitFor(3000, () -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 5));
    }

    /**
     * The callback a media session hands the system's commands to (headset, Bluetooth, car). Robolectric
     * does not carry transport controls across to the session, so the test hands them over itself.
     */
    static MediaSessionCompat.Callback sessionCallback(Class<?> owner, Object instance) throws Exception {
        // The session is read from a private field named mediaSession; a null instance works only
        // when that field is static, as it is for MainActivity.
        Field field = owner.getDeclaredField("mediaSession");
        field.setAccessible(true);
        MediaSessionCompat session = (MediaSessionCompat) field.get(instance);
        Field impl = MediaSessionCompat.class.getDeclaredField("mImpl");
        impl.setAccessible(true);
        // getCallback is declared on the nested MediaSessionImpl interface, so it is looked up by
        // name and invoked on the session's mImpl.
        Method getCallback = Class.forName("android.support.v4.media.session.MediaSessionCompat$MediaSessionImpl")
                .getDeclaredMethod("getCallback");
        getCallback.setAccessible(true);
        return (MediaSessionCompat.Callback) getCallback.invoke(impl.get(session));
    }

    @Test
    public void theMediaSessionPlaysPausesSkipsAndPlaysAMediaId() throws Exception {
        launch(false);
        // Null because MainActivity's session field is read as a static.
        MediaSessionCompat.Callback controls = sessionCallback(MainActivity.class, null);
        controls.onPlay();
        assertTrue(playing());
        controls.onPause();
        // Pause must leave the channel stopped and not buffering.
        assertTrue(waitFor(3000, () -> state() == BASS.BASS_ACTIVE_STOPPED && !PlayFragment.isBuffering));
        controls.onSkipToNext();
        assertTrue(waitFor(3000, () -> text(R.id.play_artist_text_view).equals(station(1).name)));
        idle(1600);
        controls.onPlay();
        assertTrue(playing());
        // After skipping, the newly played stream is station 1's URL.
        assertEquals(station(1).streamUrl, BASS_url());
        controls.onPlayFromMediaId("0", null); // a switch while playing goes on playing
        assertTrue(waitFor(10000, () -> station(0).streamUrl.equals(BASS_url()) && state() == BASS.BASS_ACTIVE_PLAYING));
    }

    @Test
    public void androidAutoListsTheStationsAndPlaysOneById() throws Exception {
        launch(false);
        // nothing plays yet; with autoplay on, the station picked in the car starts playing
        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putBoolean(main.getString(R.string.sp_key_settings_autoplay), true).commit();
        // The car gets one media item for each configured station, in station order.
        assertEquals(RadioTelveniaApplication.getRadioResult().getStations().size(),
                MyAndroidAutoMusicService.buildMediaItems().size());
        assertEquals(station(1).name, MyAndroidAutoMusicService.buildMediaItems().get(1).getDescription().getTitle());
        ServiceController<MyAndroidAutoMusicService> car = Robolectric.buildService(MyAndroidAutoMusicService.class).create();
        // Media id "1" picks station 1 by its position in the list.
        sessionCallback(MyAndroidAutoMusicService.class, car.get()).onPlayFromMediaId("1", null);
        assertTrue(waitFor(10000, () -> station(1).streamUrl.equals(BASS_url()) && state() == BASS.BASS_ACTIVE_PLAYING));
        // the car disconnects: its service no longer takes the player's updates
        car.destroy();
        // LocalBroadcastManager.sendBroadcast returns false when no receiver matches, so the
        // destroyed service has unregistered from the player's updates.
        assertFalse(LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("AndroidAutoIntentActionUpdateState")));
    }

    @Test
    public void withNoMainActivityTheCarsCommandsAndTheVideoScreenDoNotCrash() throws Exception {
        launch(false);
        TestServer.prepareStart(); // as in a process the car or a restored video screen started: no MainActivity
        try {
            ServiceController<MyAndroidAutoMusicService> car = Robolectric.buildService(MyAndroidAutoMusicService.class).create();
            MediaSessionCompat.Callback controls = sessionCallback(MyAndroidAutoMusicService.class, car.get());
            controls.onPlay();
            controls.onSkipToNext();
            controls.onSkipToPrevious();
            controls.onPlayFromMediaId("0", null);
            idle(500);
            car.destroy();
            // The car's commands must neither crash nor leave a stream playing without the
            // activity.
            assertEquals(BASS.BASS_ACTIVE_STOPPED, state());

            AppConfig2 video = station(2);
            Intent intent = new Intent(main, PlayVideoActivity.class).putExtra("VideoLive", video.streamUrl);
            ActivityController<PlayVideoActivity> screen = Robolectric.buildActivity(PlayVideoActivity.class, intent).setup();
            // Android would call onPrepared once the stream is ready; the screen must then start
            // the video.
            shadowOf(PlayVideoActivity.videoView).getOnPreparedListener().onPrepared(new MediaPlayer());
            assertTrue(PlayVideoActivity.videoView.isPlaying());
            screen.pause().stop().destroy();
        } finally {
            // MainActivity's static instance is set back to the launched activity whatever
            // happened in the try, so @After and later tests see it.
            Field instance = MainActivity.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, main);
        }
    }

    @Test
    public void aVideoStationReachesItsVideoViewAndTheFullScreenPlayer() throws Exception {
        launch(true);
        AppConfig2 video = station(2);
        play.selectStation(video);
        idle(500);
        VideoView videoView = PlayVideoActivity.videoView;
        assertNotNull(videoView);
        // The shared VideoView is hosted inside the player's video container.
        assertEquals(view(R.id.play_video_view), videoView.getParent());
        assertEquals(video.streamUrl, shadowOf(videoView).getVideoURIString());
        assertEquals(View.VISIBLE, view(R.id.play_video_layout).getVisibility());
        // the stream is ready: Android prepares the player and hands it over
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.streamUrl), new ShadowMediaPlayer.MediaInfo(60000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(video.streamUrl);
        player.prepare();
        // The prepared player is handed to the view's listener, as Android would do once the
        // stream is ready.
        shadowOf(videoView).getOnPreparedListener().onPrepared(player);

        view(R.id.play_video_share_button).performClick();
        Intent share = shadowOf(main).getNextStartedActivity();
        // The shared text names the station.
        assertTrue(share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT).contains(video.name));

        view(R.id.play_video_fullscreen_button).performClick();
        idle(300);
        // The full-screen button starts PlayVideoActivity with the stream URL in the "VideoLive"
        // extra.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayVideoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(video.streamUrl, intent.getStringExtra("VideoLive"));
        ActivityController<PlayVideoActivity> screen = Robolectric.buildActivity(PlayVideoActivity.class, intent).setup();
        assertEquals(video.streamUrl, shadowOf(PlayVideoActivity.videoView).getVideoURIString());
        // The same static VideoView is moved into the full-screen activity's layout.
        assertEquals(screen.get().findViewById(R.id.PlayVideoActivity_video_layout), PlayVideoActivity.videoView.getParent());

        // left while paused, the video opens again later and stays open
        screen.pause().stop().destroy();
        ActivityController<PlayVideoActivity> again = Robolectric.buildActivity(PlayVideoActivity.class, intent).setup();
        // A second opening must not finish itself straight away.
        assertFalse(again.get().isFinishing());
        again.pause().stop().destroy();
    }

    @Test
    public void theVideoScheduleShowsTheCurrentProgramme() throws Exception {
        launch(false);
        play.selectStation(station(2));
        // The programme depends on the hour: before noon it is "TV Morning" with a range ending at
        // 11:59, otherwise "TV Evening" ending at 23:59; at 14:00, for example, "TV Evening" is
        // expected.
        String expected = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY) < 12 ? "TV Morning" : "TV Evening";
        assertTrue(waitFor(5000, () -> text(R.id.play_video_title).equals(expected)));
        assertTrue(text(R.id.play_video_date_range).contains(expected.equals("TV Morning") ? "11:59" : "23:59"));
    }
}
