/*
 * Runs playlist load, expand and save requests one at a time on a worker thread, reports each
 * outcome as a local broadcast, and records progress as a PlaylistStatus. Each status change is
 * written synchronously to private shared preferences, so the static readStatus helpers let other
 * components poll progress without binding to the service. A successful load or expand stores the
 * playlist in a static current-playlist field, and later expand and save requests read that field,
 * so they need it to have been set first. Cancel requests are caught in onStartCommand on the main
 * thread, which flags the loader and expander that the worker thread checks after each step.
 */
package com.torvalin.djslowseberkassinar;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread
 *
 */
public class Audioplayer_1579945503_12c9238ee4_PlaylistManager extends IntentService {

    // Intent actions and extras
    public static final String ACTION_LOAD =
            "com.torvalin.djslowseberkassinar.Audioplayer_1579945503_12c9238ee4.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE =
            "com.torvalin.djslowseberkassinar.Audioplayer_1579945503_12c9238ee4.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND =
            "com.torvalin.djslowseberkassinar.Audioplayer_1579945503_12c9238ee4.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL =
            "com.torvalin.djslowseberkassinar.Audioplayer_1579945503_12c9238ee4.PlaylistManager.action.CANCEL";

    public static final String EXTRA_FILENAME =
            "com.torvalin.djslowseberkassinar.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.torvalin.djslowseberkassinar.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID =
            "com.torvalin.djslowseberkassinar.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.torvalin.djslowseberkassinar.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.torvalin.djslowseberkassinar.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.torvalin.djslowseberkassinar.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.torvalin.djslowseberkassinar.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID =
            "com.torvalin.djslowseberkassinar.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS =
            "com.torvalin.djslowseberkassinar.PlaylistManager.extra.STATUS";

    // Broadcast Actions for broadcast Intents sent by this service
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.torvalin.djslowseberkassinar.Audioplayer_1579945503_12c9238ee4.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.torvalin.djslowseberkassinar.Audioplayer_1579945503_12c9238ee4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.torvalin.djslowseberkassinar.Audioplayer_1579945503_12c9238ee4.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.torvalin.djslowseberkassinar.Audioplayer_1579945503_12c9238ee4.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.torvalin.djslowseberkassinar.Audioplayer_1579945503_12c9238ee4.PlaylistManager.broadcast.ERROR";

    private static final String PREFERENCE_NAME =
            "com.torvalin.djslowseberkassinar.Audioplayer_1579945503_12c9238ee4.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    /**
     * Volatile because the worker thread writes it while the broadcast methods and onDestroy read
     * it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Set in onStartCommand on the main thread and read by the worker thread in onHandleIntent,
     * hence volatile.
     */
    private volatile boolean cancelled;

    /**
     * The loader and expander of the request in progress are kept here so that onStartCommand and
     * onDestroy can cancel them from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    // Current playlist
    private static Playlist currentPlaylist;

    // Makes the intent that starts this service loading a playlist
    static Intent loadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1579945503_12c9238ee4_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so this intent accepts a
        // playlist of any age; without the extra, onHandleIntent falls back to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }


    /**
     * Returns the loaded playlist, or null if the load was cancelled, failed, was stale or found
     * no file. In each of the last three cases the reason is left in status for the broadcast that
     * onHandleIntent sends.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {

        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();

        try {

            // Taken before the load, so the age is measured from when the request started rather
            // than from when reading ended.
            long now = System.currentTimeMillis();
            this.loader.load(this, filename);

            if(!this.loader.isCancelled() &&
                    this.loader.state != Playlist.PlaylistLoader.LoadState.FAILED) {

                // Example: with the one-day default of 86,400,000 ms, a timestamp 90,000,000 ms
                // old gives STALE. A negative age, meaning a timestamp later than now, also counts
                // as stale.
                long age = now - this.loader.timestamp;

                if(maxAgeMilliseconds > 0
                        && (age < 0 || age > maxAgeMilliseconds)) {

                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = new Playlist(this.loader, this);

                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the new playlist before onHandleIntent sends any
                // broadcast.
                AudioService.onPlaylistLoaded(playlist);

            } else if(this.loader.state == Playlist.PlaylistLoader.LoadState.FAILED) {

                // A load that fails without throwing is reported like one that throws.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        } catch (FileNotFoundException fnf) {
            // A missing file gets its own status, which the not-loaded broadcast passes on in its
            // status extra.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Needs no service instance, so any component with a context can poll progress. Returns
     * UNKNOWN until the first status is stored, and names round-trip through valueOf because
     * setStatus stores the enum's name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = context.getSharedPreferences(
                PREFERENCE_NAME, MODE_PRIVATE);

        if(sp != null && sp.contains(PREF_STATUS))  {
            status = PlaylistStatus.valueOf(
                    sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {

        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Matches the prefix of the action and broadcast strings. The EXTRA names use a different,
     * shorter prefix, so this prefix does not cover them.
     */
    public static String getPackagePrefix() {

        return "com.torvalin.djslowseberkassinar.Audioplayer_1579945503_12c9238ee4.PlaylistManager.";
    }

    /**
     * Static, so the value is shared by every service instance and by any caller in the package.
     * Both success broadcasts set it before sending.
     */
    static void setCurrentPlaylist(Playlist playlist) {

        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    /**
     * On success the status ends as SAVED and a saved broadcast goes out. A null playlist, a null
     * or empty filename, or an IOException each end in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if(playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);
            // Assigning the shared loader field, after status is set to SAVING, is what lets
            // onDestroy recognise a save and leave the loader alone.
            loader = new Playlist.PlaylistLoader(playlist);

            try {

                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here means the error lines below run only when the guard failed or the
                // save threw.
                return;

            } catch (IOException e) {

                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Creates the service with the name of its worker thread.
     */
    public Audioplayer_1579945503_12c9238ee4_PlaylistManager() {
        super("Audioplayer_1579945503_12c9238ee4_PlaylistManager");
    }

    @Override
    public void onCreate() {

        super.onCreate();
        // Obtained once per instance. Every broadcast method uses it, so none of them may run
        // before onCreate.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Cancel file loading process, unless saving is in progress.
        if(this.status != PlaylistStatus.SAVING) {

            // Only a pending or running load is marked cancelled; a finished one keeps its final
            // state.
            if(loader != null &&
                    (loader.state == Playlist.PlaylistLoader.LoadState.PENDING ||
                     loader.state == Playlist.PlaylistLoader.LoadState.RUNNING)) {

                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        // Cancel running expander thread, if any.
        if(expander != null &&
                (expander.state == Playlist.PlaylistExpander.ExpandState.PENDING ||
                 expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {

            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent is ignored, and no status is changed for it.
        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // Set before the filename is validated, so isLoadingOrExpanding reports true for
                // the whole request.
                setStatus(PlaylistStatus.LOADING);

                Playlist playlist = null;

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day
                long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                if(filename == null || "".equals(filename)) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {

                    // loadPlaylist leaves its reason in status; the checks below decide which
                    // broadcast carries it.
                    playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Checked after loading because a cancel can arrive while loadPlaylist runs. A
                    // cancelled request is then reported as an error even if a playlist was read.
                    if(cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    // A null playlist here leaves status as STALE, NOT_FOUND or ERROR_LOADING.
                    if(playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);

                    } else {
                        broadcastPlaylistNotLoaded(filename);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // Expansion builds on whatever playlist the static field holds, normally the one
                // set by the last load or expand broadcast.
                Playlist playlist = getCurrentPlaylist();

                if(playlist == null) {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Kept in a local so the error broadcasts further down can still name the
                // playlist.
                String playlistId = playlist.id;

                // The caller must supply all four resource ids. Each one is passed to
                // getStringArray below, and 0 is not a valid resource id.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                        0);

                String outFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving happens only when the flag is true and the filename is not the empty
                // string. With the flag set and no filename extra, savePlaylist receives null and
                // reports ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(outFilename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                        false));

                // Catches a cancel that arrived before expansion started.
                if(cancelled) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;

                } else {

                    Resources res = getResources();

                    if(res != null) {

                        // Besides the id and title, the source, cover, group and notes of the
                        // current playlist are copied onto the expander before build, alongside
                        // the tracks from the four arrays.
                        expander = new Playlist.PlaylistExpander(playlist.id,
                                playlist.title);

                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(
                                descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);

                        expander.source = playlist.source;
                        expander.cover = playlist.cover;
                        expander.group = playlist.group;
                        expander.notes = playlist.notes;

                        expandedPlaylist = expander.addTracks(files, titles,
                                descriptions, trackTypes).build();
                    }
                }

                // Checked after building, because onStartCommand or onDestroy can cancel the
                // expander while addTracks runs.
                if(expander != null && expander.isCancelled()) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if(expandedPlaylist != null) {

                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    broadcastPlaylistExpanded(expandedPlaylist);

                    // The save runs after the expanded broadcast, so listeners hear of the
                    // expansion first. Status then moves on to SAVING and ends as SAVED or
                    // ERROR_SAVING.
                    if(saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, outFilename);
                    }
                    return;
                }

                // Reached when getResources returned null or build produced no playlist.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);

            } else if (ACTION_SAVE.equals(action)) {

                // Set here so that pollers see SAVING even when savePlaylist rejects its inputs
                // straight away.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(getCurrentPlaylist(), filename);

            } else if(ACTION_CANCEL.equals(action)) {

                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Stores the playlist as current before sending, so a receiver that calls getCurrentPlaylist
     * gets this one. A null playlist sends nothing.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {

        if(playlist != null) {

            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {

        if(playlist != null) {

            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Replaces the current playlist with the expanded one before listeners are told.
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra carries the reason the playlist was not loaded, such as STALE or
        // NOT_FOUND.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status extra is always included. The filename and id extras are added only when not
     * null, so receivers must allow for either being missing.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatusPref(String prefName, PlaylistStatus prefVal) {

        SharedPreferences sp = getSharedPreferences(
                PREFERENCE_NAME, MODE_PRIVATE);

        if(sp != null) {

            SharedPreferences.Editor ed = sp.edit();

            if(ed != null) {

                ed.putString(prefName, prefVal.name());
                // commit writes synchronously on the calling thread, so a readStatus made right
                // after this returns already sees the new value.
                ed.commit();
            }
        }
    }

    /**
     * Every status change goes through here, which keeps the field (read by the broadcasts and
     * onDestroy) and the stored preference in step.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;
        putStatusPref(PREF_STATUS, status);
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued. A cancel therefore
     * takes effect while the worker thread is still busy with an earlier request, rather than
     * waiting its turn in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {

        if(intent!= null && ACTION_CANCEL.equals(intent.getAction())) {

            this.cancelled = true;

            // If file loading or expansion is running, cancel it too.
            if(this.loader != null) {

                // Unlike onDestroy, this marks the loader cancelled whatever its current state.
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if(this.expander != null) {

                this.expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startID);
    }
}
