/*
 * Robolectric tests for PlaylistManager that pass LOAD, EXPAND and SAVE intents straight to
 * onHandleIntent, so each intent runs synchronously on the test thread. They capture the local
 * broadcasts the service sends and check the status it persists, read back through readStatus.
 * They also check the static current playlist, which loading and expanding share with
 * AudioService.playlist. Each test starts with no current playlist and with a receiver registered
 * for the five broadcast actions. The handle helper runs one intent, delivers its broadcasts and
 * returns the last one.
 */
package com.qualato.jordandev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions are built as PREFIX plus "action." plus a name, and broadcasts as PREFIX plus
     * "broadcast." plus a name.
     */
    private static final String PREFIX = PlaylistManager.getActionPrefix();
    /**
     * The extra key prefix is written out in full here, so it has to match the keys the manager
     * reads and writes exactly.
     */
    private static final String EXTRA = "com.qualato.jordandev.PlaylistManager.extra.";

    private Application context;
    private PlaylistManager service;
    /**
     * The receiver fills this list in delivery order, and handle clears it first, so index 0 is
     * the first broadcast of the latest intent.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The service is only created and is never started. Intents reach it through direct
        // onHandleIntent calls.
        service = Robolectric.buildService(PlaylistManager.class).create().get();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(PREFIX + "broadcast." + name);
        // An intent matches a filter only if every one of its categories appears in the filter, so
        // adding the default category lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // The current playlist is static state that outlives a single test. Clearing it stops a
        // playlist loaded in one test from satisfying another test's expand or save.
        PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        // Unregistering stops receivers from earlier tests collecting later broadcasts from the
        // shared LocalBroadcastManager instance.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    private void writeFile(String name, byte[] content) throws Exception {
        // The file goes into the app's private files directory, which is where the manager
        // resolves FILENAME, as getFileStreamPath confirms for the expand test.
        FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
        out.write(content);
        out.close();
    }

    private void writePlaylist(String name, long timestamp) throws Exception {
        // The playlist has exactly one track, and only the timestamp varies, so that tests can
        // make the file fresh or stale.
        writeFile(name, ("{\"id\":\"list-1\",\"title\":\"Morning\",\"description\":\"Calm tracks\",\"author\":\"Jordan\","
                + "\"artwork\":\"cover.png\",\"timestamp\":" + timestamp + ",\"tracks\":["
                + "{\"file\":\"one.mp3\",\"title\":\"One\",\"description\":\"First\",\"type\":\"audio/mpeg\"}]}").getBytes("UTF-8"));
    }

    private Intent intent(String action, String filename) {
        Intent intent = new Intent(PREFIX + "action." + action);
        intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    /** Hands the intent to the service as its worker thread does, and delivers the broadcasts. */
    private Intent handle(Intent intent) {
        broadcasts.clear();
        service.onHandleIntent(intent);
        // LocalBroadcastManager delivers through the main looper, so the broadcasts reach the
        // receiver only once the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // The result is null when nothing was sent. Steps that send more than one broadcast, such
        // as expand followed by save, read the broadcasts list directly.
        return broadcasts.isEmpty() ? null : broadcasts.get(broadcasts.size() - 1);
    }

    private void assertBroadcast(Intent broadcast, String name, PlaylistStatus status) {
        assertEquals(PREFIX + "broadcast." + name, broadcast.getAction());
        // The status is read back from storage, so this confirms what the service persisted, not
        // only what the broadcast announced.
        assertEquals(status, PlaylistManager.readStatus(context));
    }

    private Playlist loadFresh(String name) throws Exception {
        // A timestamp of now keeps the playlist inside the default maximum age, so the load
        // succeeds.
        writePlaylist(name, System.currentTimeMillis());
        handle(PlaylistManager.newLoadIntent(context, name));
        return PlaylistManager.getCurrentPlaylist();
    }

    private Intent expandIntent() {
        Intent intent = intent("EXPAND", "expanded");
        // The four arrays supply the added tracks. With one base track, a size of 3 means two
        // tracks were added, and index 2 holds the second array entry.
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.extra_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.extra_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.extra_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.extra_track_types);
        // This flag makes the single EXPAND intent also save to its FILENAME, "expanded", which
        // produces a second broadcast.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    @Test
    public void loadMakesTheFilesPlaylistCurrent() throws Exception {
        // A fresh application has no persisted status yet.
        assertEquals(PlaylistStatus.UNKNOWN, PlaylistManager.readStatus(context));
        // A playlist one minute old is within the default age, so the load should report FRESH.
        writePlaylist("morning", System.currentTimeMillis() - 60000);

        Intent loaded = handle(intent("LOAD", "morning"));

        assertBroadcast(loaded, "PLAYLIST_LOADED", PlaylistStatus.FRESH);
        assertEquals("morning", loaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals("list-1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist current = PlaylistManager.getCurrentPlaylist();
        // Loading hands AudioService the very same Playlist object, not a copy.
        assertSame(current, AudioService.playlist);
        assertEquals("Morning", current.title);
        assertEquals("one.mp3", current.tracks.get(0).file);
    }

    @Test
    public void expandAppendsTheArrayTracksAndSaves() throws Exception {
        loadFresh("base");

        handle(expandIntent());

        // The expand broadcast comes first and the save broadcast second.
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals("list-1", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertBroadcast(broadcasts.get(1), "PLAYLIST_SAVED", PlaylistStatus.SAVED);
        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        assertSame(expanded, AudioService.playlist);
        assertEquals(3, expanded.tracks.size());
        assertEquals("extra_2.mp3", expanded.tracks.get(2).file);
        assertEquals("Extra track 2", expanded.tracks.get(2).title);
        // Expanding adds tracks but keeps the playlist's own fields.
        assertEquals("Morning", expanded.title);
        assertTrue(context.getFileStreamPath("expanded").exists());
    }

    @Test
    public void savedPlaylistLoadsBackTheSame() throws Exception {
        Playlist original = loadFresh("source");

        // SAVE writes the current playlist, the one loaded from "source", to a new file named
        // "copy".
        Intent saved = handle(intent("SAVE", "copy"));
        assertBroadcast(saved, "PLAYLIST_SAVED", PlaylistStatus.SAVED);
        assertEquals("copy", saved.getStringExtra(EXTRA + "FILENAME"));

        // Clearing the current playlist ensures the next load can only succeed by reading the
        // "copy" file.
        PlaylistManager.setCurrentPlaylist(null);
        assertBroadcast(handle(intent("LOAD", "copy")), "PLAYLIST_LOADED", PlaylistStatus.FRESH);
        Playlist copy = PlaylistManager.getCurrentPlaylist();
        assertEquals(original.id, copy.id);
        // The four text fields are concatenated so that a single assertion compares them all.
        assertEquals(original.title + original.description + original.author + original.artwork,
                copy.title + copy.description + copy.author + copy.artwork);
        Playlist.Track track = copy.tracks.get(0);
        assertEquals(1, copy.tracks.size());
        assertEquals("one.mp3 One First audio/mpeg", track.file + " " + track.title + " " + track.description + " " + track.type);
    }

    @Test
    public void cancelEndsTheLoadsAndExpandsThatFollow() throws Exception {
        Playlist current = loadFresh("cancelled");
        // The cancel request arrives through onStartCommand rather than handle. The loads and
        // expands handled after it then end with cancelled statuses instead of running.
        service.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);

        Intent error = handle(intent("LOAD", "cancelled"));
        assertBroadcast(error, "ERROR", PlaylistStatus.CANCELLED_LOADING);
        assertEquals("CANCELLED_LOADING", error.getStringExtra(EXTRA + "STATUS"));

        error = handle(expandIntent());
        assertBroadcast(error, "ERROR", PlaylistStatus.CANCELLED_EXPANDING);
        // A cancelled expand still reports the id of the current playlist, which it leaves in
        // place.
        assertEquals("list-1", error.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertSame(current, PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void otherComponentsReadThePersistedStatus() throws Exception {
        // A load whose file does not parse has ended, so no load is reported running.
        writeFile("garbled", "not a playlist".getBytes("UTF-8"));
        // The unparseable file makes the load end in failure, so afterwards the status checks all
        // report nothing running.
        handle(intent("LOAD", "garbled"));
        assertFalse(PlaylistManager.isLoadingOrExpanding(context));
        assertFalse(PlaylistManager.isExpanding(context));
        assertFalse(PlaylistManager.isSavingOrExpanding(context));

        // Writing EXPANDING straight into the preferences that the static checks read stands in
        // for an expand running elsewhere. Because commit is synchronous, the checks that follow
        // see the new value.
        context.getSharedPreferences("com.qualato.jordandev.Audioplayer_1604034092_268dd4139f.PlaylistManager", 0)
                .edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(PlaylistManager.isExpanding(context));
        assertTrue(PlaylistManager.isLoadingOrExpanding(context));
        // EXPANDING counts as both loading-or-expanding and saving-or-expanding.
        assertTrue(PlaylistManager.isSavingOrExpanding(context));
    }

    @Test
    public void loadsThatFindNoUsablePlaylistSayWhy() throws Exception {
        // Without MAX_AGE_MILLISECS a playlist saved 25 hours ago is older than the 24-hour default.
        writePlaylist("old", System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
        Intent notLoaded = handle(intent("LOAD", "old"));
        assertBroadcast(notLoaded, "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
        assertEquals("STALE", notLoaded.getStringExtra(EXTRA + "STATUS"));

        // A missing file counts as NOT_FOUND and is reported as not loaded, while an empty
        // filename is reported as an error.
        assertBroadcast(handle(intent("LOAD", "absent")), "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);
        assertBroadcast(handle(intent("LOAD", "")), "ERROR", PlaylistStatus.ERROR_LOADING);

        // A JSON array is valid JSON but not a playlist object, so the load reports ERROR_LOADING
        // through PLAYLIST_NOT_LOADED.
        writeFile("garbled", "[1, 2]".getBytes("UTF-8"));
        notLoaded = handle(intent("LOAD", "garbled"));
        assertBroadcast(notLoaded, "PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);
        assertEquals("ERROR_LOADING", notLoaded.getStringExtra(EXTRA + "STATUS"));

        writeFile("binary", new byte[] {(byte) 0xff, (byte) 0xfe, 0x00, 0x7b});
        assertBroadcast(handle(intent("LOAD", "binary")), "PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);
        // None of these failed loads sets a current playlist.
        assertNull(PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandAndSaveNeedACurrentPlaylistAndAName() throws Exception {
        // setUp cleared the current playlist, so there is nothing to expand or save.
        assertBroadcast(handle(expandIntent()), "ERROR", PlaylistStatus.ERROR_EXPANDING);
        assertBroadcast(handle(intent("SAVE", "nothing")), "ERROR", PlaylistStatus.ERROR_SAVING);

        loadFresh("named");
        // Even with a loaded playlist, saving needs a file name, so a null FILENAME makes the save
        // fail.
        assertBroadcast(handle(intent("SAVE", null)), "ERROR", PlaylistStatus.ERROR_SAVING);
    }
}
