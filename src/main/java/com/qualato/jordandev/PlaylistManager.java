/*
 * Loads, expands and saves the app's playlist on request, and reports each outcome by local
 * broadcast. A load reads the named file through Playlist.PlaylistLoader and, when fresh, hands it
 * to AudioService and makes it the static current playlist. An expand builds a longer copy of that
 * playlist from string-array resources and may save it; a save writes the current playlist to a
 * file. Each step writes its status to shared preferences, where the static helpers read it, so
 * other components can ask what the service is doing.
 */
package com.qualato.jordandev;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs each intent in turn on one worker thread, while onStartCommand and onDestroy run on the
 * main thread. That is why status, loader, expander and cancelled are volatile: they are written
 * on one thread and read on the other.
 */
public class PlaylistManager extends IntentService
{
    private static final String ACTION_LOAD = "com.qualato.jordandev.Audioplayer_1604034092_268dd4139f.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.qualato.jordandev.Audioplayer_1604034092_268dd4139f.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.qualato.jordandev.Audioplayer_1604034092_268dd4139f.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.qualato.jordandev.Audioplayer_1604034092_268dd4139f.PlaylistManager.action.CANCEL";
    /**
     * SAVED carries the file name, PLAYLIST_LOADED the file name and id, and PLAYLIST_EXPANDED the
     * id. PLAYLIST_NOT_LOADED and ERROR carry the status name with whichever of file name and id
     * is known.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.qualato.jordandev.Audioplayer_1604034092_268dd4139f.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.qualato.jordandev.Audioplayer_1604034092_268dd4139f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.qualato.jordandev.Audioplayer_1604034092_268dd4139f.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.qualato.jordandev.Audioplayer_1604034092_268dd4139f.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.qualato.jordandev.Audioplayer_1604034092_268dd4139f.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.qualato.jordandev.PlaylistManager.extra.FILENAME";
    /**
     * Holds PlaylistStatus.name(), so a receiver can turn it back with PlaylistStatus.valueOf.
     */
    private static final String EXTRA_STATUS = "com.qualato.jordandev.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.qualato.jordandev.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Read with getLongExtra, so the value must be put as a long; an int under this key is not
     * found and the 24-hour default applies.
     */
    private static final String EXTRA_MAX_AGE = "com.qualato.jordandev.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Ids of string-array resources; element i of each array describes the same new track.
     */
    private static final String EXTRA_FILES_RES_ID = "com.qualato.jordandev.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.qualato.jordandev.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.qualato.jordandev.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.qualato.jordandev.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read only by the expand branch.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.qualato.jordandev.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Default maximum age of a loaded playlist; older ones count as stale:
    private static final long FRESHNESS_LOADING_MILLISECS = 24*60*60*1000;

    /**
     * Static, so the playlist outlives each service instance, which stops once its queue is empty.
     * The static getter and setter read and write it from outside the service.
     */
    private static Playlist currentPlaylist = null;

    // Statuses:
    private static final PlaylistStatus UNKNOWN = PlaylistStatus.UNKNOWN;
    /**
     * LOAD goes LOADING, then FRESH, STALE, NOT_FOUND, ERROR_LOADING or CANCELLED_LOADING. EXPAND
     * goes EXPANDING, then EXPANDED, ERROR_EXPANDING or CANCELLED_EXPANDING, and may go on to the
     * save statuses. SAVE goes SAVING, then SAVED or ERROR_SAVING.
     */
    private static final PlaylistStatus LOADING = PlaylistStatus.LOADING;
    private static final PlaylistStatus STALE = PlaylistStatus.STALE;
    private static final PlaylistStatus FRESH = PlaylistStatus.FRESH;
    private static final PlaylistStatus CANCELLED_LOADING = PlaylistStatus.CANCELLED_LOADING;
    private static final PlaylistStatus ERROR_LOADING = PlaylistStatus.ERROR_LOADING;
    private static final PlaylistStatus EXPANDING = PlaylistStatus.EXPANDING;
    private static final PlaylistStatus EXPANDED = PlaylistStatus.EXPANDED;
    private static final PlaylistStatus CANCELLED_EXPANDING = PlaylistStatus.CANCELLED_EXPANDING;
    private static final PlaylistStatus ERROR_EXPANDING = PlaylistStatus.ERROR_EXPANDING;
    private static final PlaylistStatus SAVING = PlaylistStatus.SAVING;
    private static final PlaylistStatus SAVED = PlaylistStatus.SAVED;
    private static final PlaylistStatus ERROR_SAVING = PlaylistStatus.ERROR_SAVING;
    private static final PlaylistStatus NOT_FOUND = PlaylistStatus.NOT_FOUND;

    // The status is persisted in the SHAREPREF_KEY preferences so other components can query it (see readStatus/putStatus):
    private static final String MAIN_STATUS_KEY = "STATUS";
    /**
     * Name of the preference file; MAIN_STATUS_KEY is the only key this class writes in it.
     */
    private static final String SHAREPREF_KEY = "com.qualato.jordandev.Audioplayer_1604034092_268dd4139f.PlaylistManager";

    /**
     * Per-instance copy of the status persisted by setStatus. onDestroy reads it to decide whether
     * a loader may be cancelled.
     */
    private volatile PlaylistStatus status = UNKNOWN;

    // PlaylistLoader and PlaylistExpander are retained for possible cancelling:
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Replaced by each expand and never cleared; onDestroy and onStartCommand cancel whichever
     * expander was made last.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Nothing here sets it back to false. Once set, every later intent this instance handles takes
     * its cancelled branch.
     */
    private volatile boolean cancelled; // Marked true by onStartCommand when it receives ACTION_CANCEL.

    /**
     * Created in onCreate, so it is ready before the first onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager; // sends local broadcasts about the playlist status

    public PlaylistManager()
    {
        super("PlaylistManager");
    }

    // Intent that loads the playlist from the given file, whatever its age:
    static Intent newLoadIntent(Context context, String filename)
    {
        // Names this class as the component, so the intent starts this service whatever its action
        // string.
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);

        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // loadPlaylist treats any value of 0 or less as unlimited. An intent without this extra
        // gets the 24-hour default in onHandleIntent instead.
        loadIntent.putExtra(EXTRA_MAX_AGE, 0L); // No age limit

        return loadIntent;
    }

    /**
     * Returns null when the load is cancelled, failed, stale, missing or unreadable. A cancelled
     * load leaves the status untouched, so it stays LOADING until the caller overwrites it. A
     * failed one sets ERROR_LOADING. Example: freshness 86,400,000 with a timestamp 25 hours old
     * gives age 90,000,000, which is STALE.
     */
    private Playlist loadPlaylist(String filename, long freshness)
    {
        Playlist playlist;
        PlaylistStatus foundStatus;

        // Stored in the field before loading, so onStartCommand and onDestroy on the main thread
        // can mark this very loader CANCELLED while load runs.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before loading, so the time the load itself takes is not counted in the
                // age. A timestamp later than this gives a negative age, which counts as stale
                // whenever a limit applies.
                long now = System.currentTimeMillis();
                // Returns normally when cancelled or FAILED; those cases are sorted out just
                // below, before the age is used.
                loader.load(this, filename);
                long age = now - loader.timestamp;

                // Tested before the age because a cancelled or failed loader may still hold a
                // timestamp of 0.
                if (loader.isCancelled() || loader.state == Playlist.PlaylistLoader.LoadState.FAILED) {
                    playlist = null;
                    if (loader.state == Playlist.PlaylistLoader.LoadState.FAILED)
                        setStatus(ERROR_LOADING);
                } else if (freshness <= 0 || (age >= 0 && age <= freshness)) {
                    // Don't return it if it must be fresh and loader finds STALE info:
                    foundStatus = FRESH;
                    // Takes the loader's fields as they stand, its track list included.
                    playlist = new Playlist(loader, this);
                    setStatus(foundStatus);
                    // AudioService is told before the caller stores the playlist as current and
                    // broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    // The read data is dropped; the caller then sends PLAYLIST_NOT_LOADED with
                    // STALE.
                    playlist = null;
                    foundStatus = STALE;
                    setStatus(foundStatus);
                }

            } catch (FileNotFoundException e) {
                // openFileInput reports a missing file this way, so it gets NOT_FOUND rather than
                // ERROR_LOADING.
                playlist = null;
                foundStatus = NOT_FOUND;
                setStatus(foundStatus);
            } catch (IOException e) {
                // Also covers bytes that are not valid UTF-8.
                e.printStackTrace();
                playlist = null;
                foundStatus = ERROR_LOADING;
                setStatus(foundStatus);
            }
        } else {
            playlist = null;
        }

        return playlist;
    }


    /**
     * Returns UNKNOWN when nothing has been stored yet. The stored string comes from name(), so
     * valueOf round-trips it. Any other string makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        SharedPreferences prefs;
        PlaylistStatus loadingStatus = UNKNOWN;

        // Opens the same private preference file that putStatus writes. Any Activity or Service
        // can pass itself as the context.
        if ((prefs = context.getSharedPreferences(SHAREPREF_KEY, Context.MODE_PRIVATE)) != null) {
            if (prefs.contains(MAIN_STATUS_KEY)) {
                // The default is never used, since contains was checked first.
                String loadingStatusString = prefs.getString(MAIN_STATUS_KEY, loadingStatus.name());

                loadingStatus = PlaylistStatus.valueOf(loadingStatusString);
            }
        }

        return loadingStatus;
    }

    public static String getActionPrefix()
    {
        // Every ACTION_ and BROADCAST_ constant of this class begins with the returned string, so
        // a receiver can recognise this service's actions by it.
        return "com.qualato.jordandev.Audioplayer_1604034092_268dd4139f.PlaylistManager" + '.';
    }

    /**
     * The load and expand branches call this on the worker thread after a success; other classes
     * of the package can call it too.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING without passing
     * through SAVING. This replaces the loader field, so onDestroy sees the saving loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = false;

        if (playlist == null || filename == null || "".equals(filename)) {
            error = true;
        } else {
            setStatus(SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;

            try {
                // save stamps the current time into the file; SAVED is set and broadcast only if
                // it returns without throwing.
                loader.save(this, filename);
                setStatus(SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                error = true;
            }
        }

        if (error) {
            setStatus(ERROR_SAVING);
            // ERROR_SAVING is already set, so the broadcast's status extra names it; a null
            // filename is left out of the intent.
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field and the persisted copy in step. Other components read only the persisted
     * one, through readStatus.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus(MAIN_STATUS_KEY, newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent;

        intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        // The file name is the only extra; receivers get the playlist with getCurrentPlaylist.
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus value)
    {
        SharedPreferences prefs;

        // setStatus is the only caller, and it always passes MAIN_STATUS_KEY.
        if ((prefs = getSharedPreferences(SHAREPREF_KEY, Context.MODE_PRIVATE)) != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the status is readable
                // through readStatus as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filenameIfStillAvailable, String playlistId) {
        Intent intent;

        intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status is current, so callers set the error status first and receivers
        // see the cause.
        intent.putExtra(EXTRA_STATUS, status.name());
        // Each extra is added only when known, so receivers must allow for either to be missing.
        if (filenameIfStillAvailable != null)
            intent.putExtra(EXTRA_FILENAME, filenameIfStillAvailable);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These read the persisted status, so they answer with the last status any instance wrote,
     * even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        return status == LOADING || status == EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        return status == SAVING || status == EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this); // initialise local broadcast mechanism to client Activity or IntentService
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is the one writing the file, so it is left alone. An expander
        // is cancelled in any status.
        if (status != SAVING)
        {
            // Only a loader still PENDING or RUNNING is marked; one that is FINISHED or FAILED
            // keeps its state.
            if (loader != null) {
                if (loader.state == Playlist.PlaylistLoader.LoadState.PENDING || loader.state == Playlist.PlaylistLoader.LoadState.RUNNING)
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null)
        {
            if (expander.state == Playlist.PlaylistExpander.ExpandState.PENDING || expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING) {
                // Same rule for the expander: a finished one is left as it is.
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Persisted before the filename is checked, so isLoadingOrExpanding is true for
                // the whole handling.
                setStatus(LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Missing extra means a 24-hour limit. newLoadIntent always passes 0, meaning no
                // limit.
                final long freshness = intent.getLongExtra(EXTRA_MAX_AGE, FRESHNESS_LOADING_MILLISECS);

                // With an empty or missing file name, no file is opened and only ERROR is
                // broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, freshness);

                // Cancellation wins over a finished load. The status becomes CANCELLED_LOADING and
                // currentPlaylist is not replaced. loadPlaylist may already have set FRESH and
                // notified AudioService by then. The expander check covers a cancel of an earlier
                // expand on this instance.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    setStatus(CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent loadedIntent;

                        loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before broadcasting, so a receiver calling getCurrentPlaylist gets
                        // the new playlist.
                        setCurrentPlaylist(playlist);
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        // Receivers get only the file name and id; they read the playlist itself
                        // with getCurrentPlaylist.
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    Intent notLoadedIntent;

                    notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Here the status is NOT_FOUND, STALE or ERROR_LOADING.
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Set before anything is checked, so a request with no current playlist also
                // passes through EXPANDING.
                setStatus(EXPANDING);

                // Shadows the static field and is read once, so a setCurrentPlaylist during the
                // expand does not change which playlist is extended.
                final Playlist currentPlaylist = getCurrentPlaylist();
                String playlistId = null;
                Playlist expandedPlaylist = null;


                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;
                    // All four resource ids are needed. A missing one yields 0, and getStringArray
                    // throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. savePlaylist then reports ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // With an earlier cancel, no expander is built for this request.
                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    } else if (currentPlaylist != null) {
                        Resources resources;

                        if ((resources = getResources()) != null) {
                            // Starts from the current id and tracks. The metadata copied below
                            // carries into the built playlist.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.tracks);

                            if (expander != null) {
                                // All four arrays are read before any track is added, so a missing
                                // resource stops the expand before the expander holds new tracks.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(typesResId);

                                expander.title = currentPlaylist.title;
                                expander.description = currentPlaylist.description;
                                expander.author = currentPlaylist.author;
                                expander.artwork = currentPlaylist.artwork;
                                // addTracks returns the expander itself, so build follows
                                // directly. A cancel during adding still yields a playlist, which
                                // the check below then drops.
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // The current playlist then stays the unexpanded one.
                    if (cancelled || (expander != null && expander.isCancelled()))
                    {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(EXPANDED);
                        // AudioService receives the expanded playlist, which becomes current just
                        // below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent expandedIntent;

                            expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, as in the load branch, so receivers see
                            // the expanded playlist.
                            setCurrentPlaylist(expandedPlaylist);
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }

                        // Runs after the EXPANDED broadcast, so the status moves on to SAVING,
                        // then SAVED or ERROR_SAVING.
                        if (save)
                            savePlaylist(expandedPlaylist, filename);
                    } else {
                        // Reached when getResources returned null.
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Nothing is current yet, so there is no id to report.
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again, or switches to ERROR_SAVING when there is no
                // current playlist.
                setStatus(SAVING);

                // Saves whatever is current, the loaded or the expanded playlist.
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand(), which sets 'cancelled'.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so a cancel reaches a loader or
        // expander that is still working. The cancel intent itself is still queued by super and
        // ignored in onHandleIntent. stopSelf() without a start id stops the service even with
        // intents still queued.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;

            // Unlike onDestroy, this marks the loader whatever its state, including one that is
            // saving. save never checks the state and sets FINISHED when done, so the write goes
            // on.
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (expander != null)
                expander.cancel();

            stopSelf();
        }

        // super queues the intent, ACTION_CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
