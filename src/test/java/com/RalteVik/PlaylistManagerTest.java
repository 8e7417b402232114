/*
 * Robolectric test that drives four playlist manager services through the intents a caller would
 * send, and reaches their static members by reflection. Each parameter row names the class, its
 * extra-key prefix, the suffix of its static playlist getter and setter, its status query and the
 * Playlist fields it keeps on expansion. setUp reads the action prefix and starts recording the
 * five result broadcasts. Each test sets the current playlist, starts the service with action
 * intents and waits for a broadcast before checking the file, the status and the current playlist.
 * tearDown unregisters the recorder and destroys the services.
 */
package com.RalteVik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each manager, run by the intents a caller sends. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The "{0}" name puts the manager class into each test's name, so a failure shows which of the
     * four rows broke.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(new Object[][] {
            {Audioplayer_1597660238_8645bde5de_PlaylistManager.class,
                    "com.examplemusic.PlaylistManager.extra.", "CurrentPlaylist", "getStatus",
                    new String[] {"description", "author", "category", "artworkName"}},
            {Audioplayer_1597660238_8afaa9911e_PlaylistManager.class,
                    "com.RalteVik.PlaylistManager.extra.", "CurrentPlaylist", "readStatus",
                    new String[] {"album", "artist", "category", "creator"}},
            {Audioplayer_1597660238_9df0a46c20_PlaylistManager.class,
                    "com.RalteVik.PlaylistManager.extra.", "SharedPlaylist", "getStatus",
                    new String[] {"folder", "author", "artwork", "version"}},
            {Audioplayer_1597660305_8108d6ae3f_PlaylistManager.class,
                    "com.RalteVik.PlaylistManager.extra.", "CurrentPlaylist", "readStatus",
                    new String[] {"description", "subtitle", "artwork", "language"}},
        });
    }

    private final Class<? extends Service> manager;
    /**
     * Prepended to every extra key, e.g. "com.RalteVik.PlaylistManager.extra." + "FILENAME".
     */
    private final String extra;
    /**
     * Joined after "get" or "set" to name the static accessor, e.g. "CurrentPlaylist" gives
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private final String playlistAccessor;
    /**
     * Name of a static method taking a ContextWrapper and returning a PlaylistStatus, which
     * differs between managers ("getStatus" or "readStatus").
     */
    private final String statusQuery;
    /**
     * Playlist field names whose stub values must still be present after expansion; the other stub
     * fields are not checked.
     */
    private final String[] metadataKept;
    private Application app;
    private ServiceRunner services;
    private BroadcastRecorder broadcasts;
    /**
     * Actions are prefix + "action." + name and broadcasts prefix + "broadcast." + name.
     */
    private String prefix;
    /**
     * The class's simple name goes into the filename, so each manager writes a file of its own.
     */
    private String file;

    public PlaylistManagerTest(Class<? extends Service> manager, String extra,
            String playlistAccessor, String statusQuery, String[] metadataKept) {
        this.manager = manager;
        this.extra = extra;
        this.playlistAccessor = playlistAccessor;
        this.statusQuery = statusQuery;
        this.metadataKept = metadataKept;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        services = new ServiceRunner(app);
        // getMethod finds only public methods, so getActionPrefix must be public; the null
        // receiver means it must be static.
        prefix = (String) manager.getMethod("getActionPrefix").invoke(null);
        broadcasts = new BroadcastRecorder(app, services, prefix + "broadcast.PLAYLIST_LOADED",
                prefix + "broadcast.PLAYLIST_NOT_LOADED", prefix + "broadcast.PLAYLIST_EXPANDED",
                prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
        file = "playlist-" + manager.getSimpleName();
    }

    @After
    public void tearDown() {
        broadcasts.unregister();
        services.destroyAll();
    }

    /**
     * getDeclaredMethod sees only methods declared on the manager itself, not inherited ones, and
     * setAccessible lets private ones run. The parameter type must match exactly, so callers pass
     * ContextWrapper or Playlist rather than a subtype.
     */
    private Object callStatic(String name, Class<?> parameterType, Object argument)
            throws Exception {
        Method method = manager.getDeclaredMethod(name, parameterType);
        method.setAccessible(true);
        return method.invoke(null, argument);
    }

    private Playlist current() throws Exception {
        Method method = manager.getDeclaredMethod("get" + playlistAccessor);
        method.setAccessible(true);
        return (Playlist) method.invoke(null);
    }

    private void setCurrent(Playlist playlist) throws Exception {
        callStatic("set" + playlistAccessor, Playlist.class, playlist);
    }

    /**
     * The Application is passed where the declared type is ContextWrapper, which works because
     * Application extends ContextWrapper.
     */
    private PlaylistStatus status() throws Exception {
        return (PlaylistStatus) callStatic(statusQuery, ContextWrapper.class, app);
    }

    private boolean is(String query) throws Exception {
        return (Boolean) callStatic(query, ContextWrapper.class, app);
    }

    /**
     * An explicit intent to the manager class with no data URI; the action name is built from the
     * prefix.
     */
    private Intent action(String name) {
        return new Intent(prefix + "action." + name, null, app, manager);
    }

    /**
     * Uses the manager's own createLoadIntent, so the load extras follow that class's key names.
     */
    private Intent load(String filename) throws Exception {
        Method method = manager.getDeclaredMethod("createLoadIntent", Context.class, String.class);
        method.setAccessible(true);
        return (Intent) method.invoke(null, app, filename);
    }

    private Intent await(String broadcast) {
        Intent intent = broadcasts.await(prefix + "broadcast." + broadcast);
        // Empties the recorder's received list after each wait, so the next wait starts from the
        // broadcasts that follow.
        broadcasts.received.clear();
        return intent;
    }

    private static Playlist stub() throws Exception {
        Playlist stub = new Playlist("playlist-1", "Stub");
        for (String field : new String[] {"description", "author", "category", "artworkName",
                "album", "artist", "creator", "folder", "artwork", "version", "subtitle",
                "language"}) {
            // Field.set is called without setAccessible, so every listed field must be reachable
            // from this package; a name Playlist lacks throws NoSuchFieldException.
            Playlist.class.getDeclaredField(field).set(stub, field + " of the stub");
        }
        return stub;
    }

    private List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (AudioItem item : playlist.tracks) {
            titles.add(item.title);
        }
        return titles;
    }

    @Test
    public void expandSaveAndLoadRoundTrip() throws Exception {
        Playlist stub = stub();
        setCurrent(stub);
        // AudioService is given the stub first; the assertSame later shows that the expanded
        // playlist, not the stub, is what it ends up holding.
        AudioService.onPlaylistLoaded(stub);

        // A single start both expands from the four array resources and saves to the file, because
        // SAVE_AFTER_EXPANDING is true.
        app.startService(action("EXPAND")
                .putExtra(extra + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(extra + "FILENAME", file)
                .putExtra(extra + "SAVE_AFTER_EXPANDING", true));

        // Waits without clearing the received list, so a PLAYLIST_SAVED that arrives before the
        // check still counts for the wait further down.
        Intent expanded = broadcasts.await(prefix + "broadcast.PLAYLIST_EXPANDED");
        assertEquals("playlist-1", expanded.getStringExtra(extra + "PLAYLIST_ID"));
        Playlist playlist = current();
        List<String> arrayTitles = Arrays.asList(
                app.getResources().getStringArray(R.array.playlist_titles));
        assertEquals(arrayTitles, titles(playlist));
        // Index 2 checks that track files follow the order of the files array as well as the
        // titles; it needs at least three entries.
        assertEquals(app.getResources().getStringArray(R.array.playlist_files)[2],
                playlist.tracks.get(2).file);
        for (String field : metadataKept) {
            assertEquals(field + " of the stub", Playlist.class.getDeclaredField(field).get(playlist));
        }
        assertSame(playlist, AudioService.getPlaylist());
        await("PLAYLIST_SAVED");
        assertTrue(app.getFileStreamPath(file).exists());
        assertEquals(PlaylistStatus.SAVED, status());

        app.startService(load(file));

        Intent loaded = await("PLAYLIST_LOADED");
        assertEquals("playlist-1", loaded.getStringExtra(extra + "PLAYLIST_ID"));
        Playlist reloaded = current();
        // A load builds a new Playlist object, yet its titles match the expanded one, and the
        // status goes from SAVED to FRESH.
        assertNotSame(playlist, reloaded);
        assertEquals(arrayTitles, titles(reloaded));
        assertSame(reloaded, AudioService.getPlaylist());
        assertEquals(PlaylistStatus.FRESH, status());
        assertFalse(is("isLoadingOrExpanding") || is("isSavingOrExpanding") || is("isExpanding"));
    }

    @Test
    public void loadOfStaleMissingOrUnnamedFileIsRefused() throws Exception {
        setCurrent(stub());
        app.startService(action("SAVE").putExtra(extra + "FILENAME", file));
        await("PLAYLIST_SAVED");
        // Sleeping 20 ms makes the saved file older than the 10 ms MAX_AGE_MILLISECS below, so the
        // load is refused as STALE.
        Thread.sleep(20);

        app.startService(action("LOAD").putExtra(extra + "FILENAME", file)
                .putExtra(extra + "MAX_AGE_MILLISECS", 10L));
        assertEquals("STALE", await("PLAYLIST_NOT_LOADED").getStringExtra(extra + "STATUS"));

        app.startService(load("no-such-playlist"));
        assertEquals("NOT_FOUND", await("PLAYLIST_NOT_LOADED").getStringExtra(extra + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, status());

        // An empty filename is reported on the ERROR broadcast as ERROR_LOADING, not as
        // PLAYLIST_NOT_LOADED.
        app.startService(load(""));
        assertEquals("ERROR_LOADING", await("ERROR").getStringExtra(extra + "STATUS"));
    }

    @Test
    public void saveWithoutPlaylistIsAnError() throws Exception {
        setCurrent(null);

        app.startService(action("SAVE").putExtra(extra + "FILENAME", file));

        assertEquals("ERROR_SAVING", await("ERROR").getStringExtra(extra + "STATUS"));
        // A refused save leaves no file behind.
        assertFalse(app.getFileStreamPath(file).exists());
    }

    @Test
    public void loadAfterCancelOnTheSameInstanceIsCancelled() throws Exception {
        setCurrent(stub());
        app.startService(action("SAVE").putExtra(extra + "FILENAME", file));
        await("PLAYLIST_SAVED");
        // A separate instance outside ServiceRunner, so both starts reach the same object. Start
        // ids 1 and 2 keep the CANCEL ahead of the LOAD it must affect.
        ServiceController<? extends Service> controller = Robolectric.buildService(manager).create();

        controller.withIntent(action("CANCEL")).startCommand(0, 1);
        controller.withIntent(load(file)).startCommand(0, 2);

        assertEquals("CANCELLED_LOADING", await("ERROR").getStringExtra(extra + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
    }
}
