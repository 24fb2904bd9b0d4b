/*
 * Drives Audioplayer_1579945503_12c9238ee4_PlaylistManager under Robolectric with start intents
 * and checks the stored status, the last local broadcast and the shared current playlist after
 * each job. setUp clears the static playlists and records every broadcast of the five actions, so
 * each test starts from no playlist. The start helper runs a command and then drains every looper,
 * so a job on the worker thread and its broadcasts finish before the asserts. Two subclasses hook
 * the file and resource calls that the service makes during a job, to destroy it mid-load or to
 * record the status queries at that moment.
 */
package com.torvalin.djslowseberkassinar;

import static com.torvalin.djslowseberkassinar.Audioplayer_1579945503_12c9238ee4_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private Application app;
    /**
     * Filled on the main thread as the receiver is called, in the order the broadcasts were sent.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Reassigned by tests that need a subclass, so start always drives the instance under test.
     */
    private ServiceController<? extends Audioplayer_1579945503_12c9238ee4_PlaylistManager> service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The current playlist and AudioService.playlist are static, so they must be reset or one
        // test's playlist leaks into the next.
        setCurrentPlaylist(null);
        AudioService.playlist = null;
        IntentFilter filter = new IntentFilter();
        // Intents without a category match a filter that has the default category, so this does
        // not narrow what is received.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(getPackagePrefix() + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Created once per test, so a cancel or destroy affects every later start in the same
        // test.
        service = Robolectric.buildService(
                Audioplayer_1579945503_12c9238ee4_PlaylistManager.class).create();
    }

    /** Starts the intent as startService would, then runs the worker and the broadcasts. */
    private void start(Intent intent) {
        // startCommand only queues the job, and nothing has run by the time it returns.
        service.withIntent(intent).startCommand(0, 1);
        // Idling every looper lets the worker thread run the queued job.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        // The main looper is drained last, because the local broadcasts the worker sent are
        // delivered there.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent intent(String action, String filename) {
        // The component is set explicitly, and a null filename is sent as a null extra.
        return new Intent(action, null, app, Audioplayer_1579945503_12c9238ee4_PlaylistManager.class)
                .putExtra(EXTRA_FILENAME, filename);
    }

    private Intent expandIntent() {
        // Uses the track arrays shipped with the app, so the expected tracks come from the same
        // resources the test reads.
        return intent(ACTION_EXPAND, null)
                .putExtra(EXTRA_FILES_RES_ID, R.array.track_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.track_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.track_types);
    }

    private void writeFile(String filename, String content) throws IOException {
        try (FileOutputStream out = app.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void writePlaylist(String filename, long timestamp) throws IOException {
        // The timestamp is the only field whose value the load checks, so the tests vary it to
        // choose between fresh and stale.
        writeFile(filename, "{\"id\":\"p1\",\"title\":\"Night\",\"timestamp\":" + timestamp
                + ",\"tracks\":[{\"file\":\"a.mp3\",\"title\":\"A\",\"description\":\"d\","
                + "\"type\":\"music\"}]}");
    }

    /**
     * Builds a playlist with no tracks, so any tracks found after an expansion came from the
     * resource arrays.
     */
    private Playlist makeCurrentPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p1", "Night");
        expander.source = "radio";
        expander.cover = "cover.png";
        expander.group = "sets";
        expander.notes = "live";
        // Goes through build, so the current playlist holds its own copy of the expander's empty
        // list.
        setCurrentPlaylist(expander.build());
        return getCurrentPlaylist();
    }

    /**
     * Checks only the newest broadcast, so earlier broadcasts from the same test do not matter.
     */
    private void assertEnds(PlaylistStatus status, String broadcast) {
        assertEquals(status, readStatus(app));
        String action = broadcasts.get(broadcasts.size() - 1).getAction();
        assertEquals(getPackagePrefix() + "broadcast." + broadcast, action);
    }

    @Test
    public void loadReadsTheFileAndMakesItTheCurrentPlaylist() throws IOException {
        writePlaylist("night.json", System.currentTimeMillis() - 1000);

        start(intent(ACTION_LOAD, "night.json"));

        // The timestamp is one second old, well within the default age, so the status is FRESH.
        assertEnds(PlaylistStatus.FRESH, "PLAYLIST_LOADED");
        assertEquals("night.json", broadcasts.get(0).getStringExtra(EXTRA_FILENAME));
        assertEquals("p1", broadcasts.get(0).getStringExtra(EXTRA_PLAYLIST_ID));
        Playlist current = getCurrentPlaylist();
        assertEquals("Night", current.title);
        assertEquals("a.mp3", current.tracks.get(0).file);
        assertEquals("music", current.tracks.get(0).type);
        // The same object is passed to AudioService, not a copy.
        assertSame(current, AudioService.playlist);
    }

    @Test
    public void loadFailuresEndWithTheirStatus() throws IOException {
        start(intent(ACTION_LOAD, "missing.json"));
        // A missing file is expected to end as NOT_FOUND and not as a general load error.
        assertEnds(PlaylistStatus.NOT_FOUND, "PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA_STATUS));

        // One day is the default maximum age; a timestamp in the future is stale too.
        writePlaylist("old.json", System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS);
        start(intent(ACTION_LOAD, "old.json"));
        assertEnds(PlaylistStatus.STALE, "PLAYLIST_NOT_LOADED");
        writePlaylist("future.json", System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS);
        // Even with a two-day limit, a timestamp one day ahead is expected to be STALE, so only a
        // past time within the limit counts as fresh.
        start(intent(ACTION_LOAD, "future.json")
                .putExtra(EXTRA_MAX_AGE_MILLISECS, 2 * DateUtils.DAY_IN_MILLIS));
        assertEnds(PlaylistStatus.STALE, "PLAYLIST_NOT_LOADED");
        // Stale files are expected never to replace the current playlist, which setUp left null.
        assertNull(getCurrentPlaylist());

        // loadIntent turns the age check off.
        start(loadIntent(app, "old.json"));
        assertEnds(PlaylistStatus.FRESH, "PLAYLIST_LOADED");

        writeFile("broken.json", "not a playlist");
        // Text that is not JSON is expected to end as ERROR_LOADING with PLAYLIST_NOT_LOADED, not
        // as NOT_FOUND.
        start(intent(ACTION_LOAD, "broken.json"));
        assertEnds(PlaylistStatus.ERROR_LOADING, "PLAYLIST_NOT_LOADED");

        // An empty filename is expected to be refused before any read, with the general ERROR
        // broadcast.
        start(intent(ACTION_LOAD, ""));
        assertEnds(PlaylistStatus.ERROR_LOADING, "ERROR");
    }

    @Test
    public void saveWritesTheCurrentPlaylistThatLoadGivesBack() {
        makeCurrentPlaylist();
        // Expanding first gives the saved playlist tracks, since makeCurrentPlaylist alone has
        // none.
        start(expandIntent());
        Playlist saved = getCurrentPlaylist();

        start(intent(ACTION_SAVE, "saved.json"));
        assertEnds(PlaylistStatus.SAVED, "PLAYLIST_SAVED");

        start(loadIntent(app, "saved.json"));
        Playlist loaded = getCurrentPlaylist();
        // Loading makes a new object, so the equal fields show that they went through the file and
        // back.
        assertNotSame(saved, loaded);
        assertEquals(saved.id, loaded.id);
        assertEquals(saved.notes, loaded.notes);
        assertEquals(saved.tracks.size(), loaded.tracks.size());
        // Index 2 assumes the shipped arrays hold at least three tracks.
        assertEquals(saved.tracks.get(2).description, loaded.tracks.get(2).description);
    }

    @Test
    public void saveFailsWithoutPlaylistOrFilename() {
        start(intent(ACTION_SAVE, "saved.json"));
        // With no current playlist the save is expected to fail with ERROR_SAVING and no file
        // written.
        assertEnds(PlaylistStatus.ERROR_SAVING, "ERROR");

        makeCurrentPlaylist();
        start(intent(ACTION_SAVE, ""));
        assertEnds(PlaylistStatus.ERROR_SAVING, "ERROR");
    }

    @Test
    public void expandAddsTheShippedTracksToACopyOfTheCurrentPlaylist() {
        Playlist source = makeCurrentPlaylist();

        start(expandIntent());

        assertEnds(PlaylistStatus.EXPANDED, "PLAYLIST_EXPANDED");
        assertEquals("p1", broadcasts.get(0).getStringExtra(EXTRA_PLAYLIST_ID));
        Playlist expanded = getCurrentPlaylist();
        // The expansion is expected to produce a new playlist and leave the source playlist object
        // unchanged.
        assertNotSame(source, expanded);
        assertSame(expanded, AudioService.playlist);
        assertEquals("Night", expanded.title);
        assertEquals("radio", expanded.source);
        assertEquals("cover.png", expanded.cover);
        assertEquals("sets", expanded.group);
        assertEquals("live", expanded.notes);
        Resources res = app.getResources();
        assertEquals(res.getStringArray(R.array.track_files).length, expanded.tracks.size());
        Playlist.Track second = expanded.tracks.get(1);
        assertEquals(res.getStringArray(R.array.track_files)[1], second.file);
        assertEquals(res.getStringArray(R.array.track_titles)[1], second.title);
        assertEquals(res.getStringArray(R.array.track_descriptions)[1], second.description);
        assertEquals(res.getStringArray(R.array.track_types)[1], second.type);
    }

    @Test
    public void expandSavesWhenAskedAndFailsWithoutPlaylist() {
        start(expandIntent());
        // Expanding with no current playlist is expected to end as ERROR_EXPANDING.
        assertEnds(PlaylistStatus.ERROR_EXPANDING, "ERROR");

        makeCurrentPlaylist();
        // With the save extra set, the filename names the file to write, and the job is expected
        // to end with SAVED rather than EXPANDED.
        start(expandIntent().putExtra(EXTRA_FILENAME, "big.json")
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true));
        assertEnds(PlaylistStatus.SAVED, "PLAYLIST_SAVED");
    }

    @Test
    public void cancelEndsLaterLoadsAndExpansionsOfTheSameInstance() throws IOException {
        writePlaylist("night.json", System.currentTimeMillis());
        makeCurrentPlaylist();
        start(intent(ACTION_CANCEL, null));
        // The cancel command is expected to stop the service, but the same controller still
        // delivers the later commands to this instance.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        start(loadIntent(app, "night.json"));
        // On a cancelled instance even a fresh file is expected to end as CANCELLED_LOADING with
        // ERROR.
        assertEnds(PlaylistStatus.CANCELLED_LOADING, "ERROR");

        broadcasts.clear();
        start(expandIntent());
        assertEnds(PlaylistStatus.CANCELLED_EXPANDING, "ERROR");
        // Clearing first makes the count show that a cancelled expansion sends exactly one
        // broadcast.
        assertEquals(1, broadcasts.size());
    }

    /** Destroyed by the system while it reads a playlist file. */
    public static class DestroyedPlaylistManager
            extends Audioplayer_1579945503_12c9238ee4_PlaylistManager {

        /**
         * Static because the test only reaches this instance through its controller, and it needs
         * the worker thread to join it.
         */
        static Thread worker;

        @Override
        public FileInputStream openFileInput(String name) throws FileNotFoundException {
            worker = Thread.currentThread();
            // Calling onDestroy here means the destroy happens on the worker thread while the load
            // is under way. The file is still opened afterwards, so the load itself runs and only
            // its outcome shows the cancel.
            onDestroy();
            return super.openFileInput(name);
        }
    }

    @Test
    public void destroyCancelsARunningLoad() throws Exception {
        writePlaylist("night.json", System.currentTimeMillis());
        service = Robolectric.buildService(DestroyedPlaylistManager.class).create();

        start(loadIntent(app, "night.json"));
        // onDestroy quits the worker's looper, so wait for the worker to end.
        DestroyedPlaylistManager.worker.join();
        shadowOf(Looper.getMainLooper()).idle();

        assertEnds(PlaylistStatus.CANCELLED_LOADING, "ERROR");
        // A cancelled load is expected not to set the current playlist even though the file was
        // read.
        assertNull(getCurrentPlaylist());
    }

    /** Records the status queries while each job runs, at the calls that the service makes. */
    public static class RecordingPlaylistManager
            extends Audioplayer_1579945503_12c9238ee4_PlaylistManager {

        /**
         * Keeps one entry per status, as the three answers isLoadingOrExpanding, isExpanding and
         * isSavingOrExpanding.
         */
        final Map<PlaylistStatus, List<Boolean>> seen = new HashMap<>();

        private void record() {
            // putIfAbsent keeps the first query seen for each status, so later calls in the same
            // job cannot overwrite it.
            seen.putIfAbsent(readStatus(this), List.of(isLoadingOrExpanding(this),
                    isExpanding(this), isSavingOrExpanding(this)));
        }

        @Override
        public FileInputStream openFileInput(String name) throws FileNotFoundException {
            // Called when a load opens its file, so the status recorded is LOADING.
            record();
            return super.openFileInput(name);
        }

        @Override
        public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
            // Called when a save opens its file, so the status recorded is SAVING.
            record();
            return super.openFileOutput(name, mode);
        }

        @Override
        public Resources getResources() {
            // Called during an expansion when the track arrays are read, so the status recorded is
            // EXPANDING. Other getResources calls are expected to record nothing new.
            record();
            return super.getResources();
        }
    }

    @Test
    public void statusQueriesTellTheRunningJob() {
        // Before any job has run, the stored status is expected to be UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, readStatus(app));
        ServiceController<RecordingPlaylistManager> recording =
                Robolectric.buildService(RecordingPlaylistManager.class).create();
        service = recording;
        makeCurrentPlaylist();

        // none.json does not exist, but the query is recorded when the file is opened, before the
        // failure.
        start(intent(ACTION_LOAD, "none.json"));
        // Expands the playlist made above, so the save that follows has a playlist to write.
        start(expandIntent());
        start(intent(ACTION_SAVE, "s.json"));

        Map<PlaylistStatus, List<Boolean>> seen = recording.get().seen;
        // While loading, only the combined load-or-expand query is expected to be true.
        assertEquals(List.of(true, false, false), seen.get(PlaylistStatus.LOADING));
        // Expanding is expected to count as both loading and saving, so all three queries are
        // true.
        assertEquals(List.of(true, true, true), seen.get(PlaylistStatus.EXPANDING));
        assertEquals(List.of(false, false, true), seen.get(PlaylistStatus.SAVING));
        // Once every job has ended, the load-or-expand query is expected to be false again.
        assertFalse(isLoadingOrExpanding(app));
    }
}
