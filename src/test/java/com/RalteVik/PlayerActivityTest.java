/*
 * Runs the same scenarios against each of three player activities. Each run is given the class,
 * the name of the field where that activity stores a failed filename, the tags its info dialog
 * must show, and whether it shows the track description. Each test starts the activity, lets the
 * ServiceRunner run its services until every playlist title is on screen, then taps rows and waits
 * for the dialogs, toasts and broadcasts that follow. Setup serves two playlist files on a fixed
 * port, allows AudioCacheService to be bound and clears that activity's cache registration.
 * Teardown destroys the activity, then the services, then the server.
 */
package com.RalteVik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each player activity, started and tapped as a user would, with its services run. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerActivityTest {

    /**
     * {0} names each run after its activity class.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> activities() {
        // The expected tags differ by activity: artist, album and genre for the first, album, year
        // and track number for the second, and artist, album and year for the third. The first and
        // third also show the description.
        return Arrays.asList(new Object[][] {
            {Audioplayer_1597660238_8afaa9911e.class, "statusMessage",
                    new String[] {"Test Artist", "Test Album", "Jazz"}, true},
            {Audioplayer_1597660238_9df0a46c20.class, "failedFilename",
                    new String[] {"Test Album", "2001", "7"}, false},
            {Audioplayer_1597660305_8108d6ae3f.class, "lastLoadError",
                    new String[] {"Test Artist", "Test Album", "2001"}, true},
        });
    }

    private final Class<? extends PlayerActivity> activityClass;
    /**
     * Name of a field read by reflection in the failure test. After the failed tap it must hold
     * the missing file's name.
     */
    private final String failureField;
    private final String[] tagsShown;
    private final boolean descriptionShown;
    private Application app;
    private TestHttpServer server;
    private ServiceRunner services;
    private ActivityController<? extends PlayerActivity> controller;
    private String[] files;
    private String[] titles;
    private String[] descriptions;

    public PlayerActivityTest(Class<? extends PlayerActivity> activityClass, String failureField,
            String[] tagsShown, boolean descriptionShown) {
        this.activityClass = activityClass;
        this.failureField = failureField;
        this.tagsShown = tagsShown;
        this.descriptionShown = descriptionShown;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // External storage is reported as mounted for the activities and services under test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        files = app.getResources().getStringArray(R.array.playlist_files);
        titles = app.getResources().getStringArray(R.array.playlist_titles);
        descriptions = app.getResources().getStringArray(R.array.playlist_descriptions);
        // The playlist's files are on this machine's port; the third is missing.
        server = new TestHttpServer(47810);
        // Only zero bytes, 4096 and 2048 of them, are served. Tags reach the app through the
        // shadow metadata retriever, not from file content.
        server.serve("/audio/morning_light.mp3", "audio/mpeg", new byte[4096]);
        server.serve("/audio/river_song.mp3", "audio/mpeg", new byte[2048]);
        services = new ServiceRunner(app);
        // AudioCacheService may be bound. The tag test reads it back through services.get.
        services.allowBinding(AudioCacheService.class);
        // A new process: no cache map registered yet.
        AudioCacheService.registerCache(activityClass.getSimpleName() + ".cache", null);
    }

    @After
    public void tearDown() {
        // controller is null when a test never started an activity or has already destroyed it
        // itself, as the grid test does.
        if (controller != null) {
            controller.destroy();
        }
        services.destroyAll();
        server.stop();
    }

    private PlayerActivity start() {
        controller = Robolectric.buildActivity(activityClass).setup();
        PlayerActivity activity = controller.get();
        // start returns only once runUntil sees as many rows as the playlist has titles, so every
        // test begins with the full list shown.
        services.runUntil(() -> titlesShown(activity).size() == titles.length);
        return activity;
    }

    private static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.track_list);
    }

    /**
     * Reads the track_title text of each child the list holds now, in child order. Rows that are
     * not laid out are not counted.
     */
    private static List<String> titlesShown(Activity activity) {
        List<String> shown = new ArrayList<>();
        RecyclerView list = list(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.add(((TextView) list.getChildAt(i).findViewById(R.id.track_title))
                    .getText().toString());
        }
        return shown;
    }

    /** Taps a track and waits for its track info dialog. */
    private String tapForTrackInfo(Activity activity, int track) {
        // Kept so the wait below can tell the new info dialog apart from whatever was latest
        // before the tap.
        Dialog before = ShadowDialog.getLatestDialog();
        list(activity).getChildAt(track).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // The tap must show a ProgressDialog at once, before any service work runs. The dialog's
        // string form is the assertion message.
        assertTrue(String.valueOf(progress), progress instanceof ProgressDialog && progress.isShowing());
        // Waits until the latest dialog is a new one, showing, and not a ProgressDialog.
        services.runUntil(() -> ShadowDialog.getLatestDialog() != before
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                && ShadowDialog.getLatestDialog().isShowing());
        // Robolectric's removeDialog forgets the dialog without dismissing it, as a device would.
        assertNull(shadowOf(activity).getDialogById(PlayerActivity.DIALOG_LOADING));
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void firstStartExpandsThePlaylistAndNextStartLoadsIt() throws Exception {
        // An instance made with the no-argument constructor gives the action prefix without
        // starting an activity.
        String prefix = activityClass.getDeclaredConstructor().newInstance().playlistActionPrefix();
        BroadcastRecorder playlists = new BroadcastRecorder(app, services,
                prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.PLAYLIST_LOADED");
        PlayerActivity first = start();
        assertEquals(Arrays.asList(titles), titlesShown(first));
        playlists.await(prefix + "broadcast.PLAYLIST_SAVED");
        // Waiting for PLAYLIST_SAVED before the destroy means the second start comes after the
        // save was broadcast.
        controller.destroy();

        PlayerActivity next = start();

        assertEquals(Arrays.asList(titles), titlesShown(next));
        // Across both starts, exactly one PLAYLIST_LOADED must be recorded.
        assertEquals(1, playlists.all(prefix + "broadcast.PLAYLIST_LOADED").size());
        playlists.unregister();
    }

    @Test
    public void tappedTrackWithTagsShowsThemAndStaysCached() {
        PlayerActivity activity = start();
        // Robolectric's media framework knows a file's tags by its path, which the cache names
        // when the download starts.
        BroadcastReceiver tagger = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Artist");
                ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Album");
                ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
                ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER, "7");
                ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
            }
        };
        // Uses the default category, like BroadcastRecorder, so the download broadcast matches and
        // the tags are added before the cached file is read.
        IntentFilter downloading = new IntentFilter(AudioCacheService.BROADCAST_DOWNLOADING);
        downloading.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(tagger, downloading);

        String info = tapForTrackInfo(activity, 0);

        assertTrue(info, info.startsWith(titles[0]));
        for (String tag : tagsShown) {
            assertTrue(info, info.contains(tag));
        }
        // descriptionShown decides whether the description must appear in the text or must be
        // absent.
        assertEquals(descriptionShown, info.contains(descriptions[0]));
        // A second tap must give the same text while the server counts a single request, so the
        // second info comes from the cache.
        assertTrue(services.get(AudioCacheService.class).isCached(files[0]));
        assertEquals(info, tapForTrackInfo(activity, 0));
        assertEquals(1, server.requests.get("/audio/morning_light.mp3").get());
        LocalBroadcastManager.getInstance(app).unregisterReceiver(tagger);
    }

    @Test
    public void tappedTrackWithoutTagsShowsItsOwnFields() {
        PlayerActivity activity = start();

        String info = tapForTrackInfo(activity, 1);

        // Without tags the text is exactly the title, or, when descriptions are shown, title and
        // description joined by one newline.
        assertEquals(descriptionShown ? titles[1] + "\n" + descriptions[1] : titles[1], info);
    }

    @Test
    public void tappedTrackThatCannotBeHadShowsToast() throws Exception {
        PlayerActivity activity = start();

        // The tap still shows a ProgressDialog first, but the result is a toast, not an info
        // dialog.
        list(activity).getChildAt(2).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        services.runUntil(() -> ShadowToast.getLatestToast() != null);

        assertEquals(app.getString(R.string.unable_to_get_track_info),
                ShadowToast.getTextOfLatestToast());
        // The per-activity field must hold the bare filename night_train.mp3.
        assertEquals("night_train.mp3", activityClass.getDeclaredField(failureField).get(activity));
        // The loading dialog must be gone after a failure too, not only after success.
        assertNull(shadowOf(activity).getDialogById(PlayerActivity.DIALOG_LOADING));
    }

    /**
     * On this xlarge screen the span count must equal what computeSpanCount gives for 2.
     */
    @Test
    @Config(qualifiers = "w1200dp-h1600dp-xlarge-port-mdpi")
    public void gridFollowsColumnLayoutAndDropsAdapterOnDestroy() {
        PlayerActivity activity = start();
        RecyclerView list = list(activity);
        ColumnGridLayoutManager layoutManager = (ColumnGridLayoutManager) list.getLayoutManager();

        assertEquals(layoutManager.computeSpanCount(2), layoutManager.getSpanCount());
        assertNotNull(list.getAdapter());

        controller.destroy();
        // Clearing controller keeps tearDown from destroying it a second time. The adapter must be
        // gone right after destroy.
        controller = null;
        assertNull(list.getAdapter());
    }
}

