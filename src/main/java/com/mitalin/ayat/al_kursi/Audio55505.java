/*
 * Shows the track list and each track's info. onCreate registers the playlist receiver before it
 * asks the playlist manager to load, so the reply cannot be missed. A NOT_LOADED reply starts an
 * expand, and LOADED or EXPANDED hands the tracks to the adapter. The cache service is started
 * once and bound from onStart to onStop. A tap runs showTrackInfo, which shows dialog 3 and
 * fetches the info off the main thread, then hands the result to the main thread to fill the
 * trackInfo fields and show dialog 2.
 */
package com.mitalin.ayat.al_kursi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * The app's screen: a header picture over the current playlist's tracks. At start it loads the
 * saved playlist, or builds it from the app's string-arrays and saves it, and makes the app's
 * audio cache file current through the bound AudioCacheService. Tapping a track shows dialog 3
 * while its info is fetched off the main thread, then dialog 2 with the info.
 */
public class Audio55505 extends Activity {
    /**
     * Used as the log tag and also as the name of the worker thread that showTrackInfo starts.
     */
    private static final String TAG = "Audio55505";
    /** App-private files: the saved playlist and the audio cache map. */
    static final String PLAYLIST_FILE = "playlist";
    /**
     * Name handed to the cache service's switchCurrentFile when the service connects.
     */
    static final String CACHE_FILE = "audio_cache_map";
    /**
     * Prefix of the expand request's extra keys, for example EXTRA + "FILENAME".
     */
    private static final String EXTRA = "com.mitalin.ayat.al_kursi.PlaylistManager.extra.";

    /** The last failure the stream listener recorded; shown when the stream gives nothing. */
    String fileStatusMessage;
    /** What dialog 2 shows. */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /** True while dialog 2 is up. */
    boolean showingTrackInfo;
    /** Dialog 2's text, made from the fields above by updateTrackInfoText. */
    private String trackInfoText = "";

    /**
     * Holds an empty list until the first LOADED or EXPANDED broadcast sets the tracks.
     */
    private final TrackAdapter adapter = new TrackAdapter();
    /**
     * Non-null only between onServiceConnected and onStop or onServiceDisconnected, so every use
     * needs a null check.
     */
    private AudioCacheService cacheService;

    /**
     * Any action other than NOT_LOADED counts as loaded or expanded, so the filter built in
     * onCreate must admit only the three playlist actions.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String prefix = Audio55505_PlaylistManager.getActionPrefix();
            if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                // No readable saved playlist: a base playlist is filled from the string-arrays and
                // saved, so the next start loads it.
                Audio55505_PlaylistManager.setCurrentPlaylist(new Playlist.Builder(getPackageName(), getString(R.string.playlist_title)).build());
                // The empty playlist set just above is filled from the four string-arrays, then
                // saved to PLAYLIST_FILE. The EXPANDED broadcast that follows takes the else
                // branch.
                startService(new Intent(prefix + "action.EXPAND", null, Audio55505.this, Audio55505_PlaylistManager.class)
                        .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                        .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                        .putExtra(EXTRA + "FILENAME", PLAYLIST_FILE)
                        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
            } else {
                // PLAYLIST_LOADED or PLAYLIST_EXPANDED
                adapter.setTracks(Audio55505_PlaylistManager.getCurrentPlaylist().tracks);
            }
        }
    };

    /**
     * Only logs each status change, for example "Cache <url>: DOWNLOADED".
     */
    private final AudioCacheController.StatusListener cacheListener = (key, status) -> Log.i(TAG, "Cache " + key + ": " + status);

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // This unchecked cast holds only while the binder is a ServiceBinder of
            // AudioCacheService. Any other binder throws ClassCastException.
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            // onStop clears this listener again, so the service does not keep calling into a
            // stopped activity.
            cacheService.setStatusListener(cacheListener);
            // The service keeps a loaded cache map only for its current file.
            cacheService.switchCurrentFile(CACHE_FILE, false);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio55505);
        RecyclerView list = findViewById(R.id.track_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);

        String prefix = Audio55505_PlaylistManager.getActionPrefix();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered here and unregistered in onDestroy, so broadcasts are received for the whole
        // life of the activity, stopped or not.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audio55505_PlaylistManager.newLoadIntent(this, PLAYLIST_FILE));
        // The service is started as well as bound, so unbinding in onStop does not by itself end
        // it.
        startService(new Intent("com.mitalin.ayat.al_kursi.AudioCache.action.START", null, this, AudioCacheService.class));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each bind here is paired with the unbindService in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        // A normal unbind does not call onServiceDisconnected, so the reference and the listener
        // are dropped here by hand.
        if (cacheService != null) {
            cacheService.setStatusListener(null);
            cacheService = null;
        }
        unbindService(cacheConnection);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.menu_market, Menu.NONE, R.string.menu_market);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_market) {
            new Market199899().runIntent(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Activity keeps the dialog made here and shows it again on later showDialog(2) calls with
        // its old text. forgetTrackInfoDialog removes it first, so the text is rebuilt.
        if (id == 2) {
            Dialog dialog = new AlertDialog.Builder(this)
                    .setTitle(trackInfoTitle)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            // Keeps showingTrackInfo true only while dialog 2 is on screen.
            dialog.setOnDismissListener(d -> showingTrackInfo = false);
            return dialog;
        }
        // The indeterminate wait dialog. showStreamTrackInfo takes it down with removeDialog(3).
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Shows dialog 3 and fetches the track's info off the main thread: a stream's own metadata
     * (StreamTrackInfoListener), or the tags of an asset or local file (TrackMetadataListener). An
     * asset without a file descriptor shows the playlist's text only (PlainTrackInfoRunnable); other
     * failures a toast (TrackInfoErrorRunnable).
     */
    void showTrackInfo(final AudioItem item) {
        showDialog(3);
        if (AudioItem.TYPE_STREAM.equals(item.trackType)) {
            // Cleared so that a failure recorded for an earlier stream is not shown for this one.
            fileStatusMessage = null;
            new RemoteTrackInfoTask(item.file, new StreamTrackInfoListener(this, item)).execute();
            return;
        }
        // setDataSource and metadata reads can block, so they run on this thread. Every result
        // goes back through runOnUiThread because it touches dialogs.
        new Thread(() -> {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // Assets have no file path, so they are read through a descriptor with a start
                // offset and a length.
                if (AudioItem.TYPE_ASSET.equals(item.trackType)) {
                    AssetFileDescriptor fd;
                    try {
                        fd = getAssets().openFd(item.file);
                    } catch (IOException e) {
                        // A compressed or missing asset cannot be opened as a file descriptor.
                        runOnUiThread(new PlainTrackInfoRunnable(this, item));
                        return;
                    }
                    try {
                        retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                    } finally {
                        // The descriptor is closed in finally even when setDataSource throws.
                        fd.close();
                    }
                } else {
                    retriever.setDataSource(item.file);
                }
                // Built before the finally below releases the retriever, while the retriever can
                // still be read.
                final MediaMetadata metadata = new MediaMetadata(retriever);
                runOnUiThread(() -> new TrackMetadataListener(this, item).onMetadata(metadata));
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "Unable to get the track info of " + item.file, e);
                runOnUiThread(new TrackInfoErrorRunnable(this));
            } finally {
                try {
                    // Runs on every path, including the early return after a failed openFd. The
                    // checked IOException of release is ignored.
                    retriever.release();
                } catch (IOException ignored) {
                }
            }
        }, TAG).start();
    }

    /** Dialog 2 for a stream: its station, genre, bitrate and title, or the recorded failure. */
    void showStreamTrackInfo(AudioItem item, StreamMetadata metadata) {
        removeDialog(3);
        // Artist, album and year stay empty for a stream, so updateTrackInfoText leaves their
        // lines out.
        clearTrackInfo();
        trackInfoTitle = item.title;
        if (metadata == null || metadata.isEmpty()) {
            // fileStatusMessage may still be null. appendLine then skips the line, and the text
            // holds only the description.
            trackInfoShoutcast = fileStatusMessage;
        } else {
            // Example: station "S", genre "", bitrate "128" gives the station line and the bitrate
            // line, and the empty genre is skipped.
            StringBuilder info = new StringBuilder();
            appendLine(info, R.string.stream_info_station, metadata.name);
            appendLine(info, R.string.stream_info_genre, metadata.genre);
            appendLine(info, R.string.stream_info_bitrate, metadata.bitrate);
            appendLine(info, R.string.stream_info_title, metadata.title);
            trackInfoShoutcast = info.toString();
        }
        trackInfoDescription = item.description;
        // Order matters: the text is rebuilt, the flag is set, and the kept dialog is dropped
        // before showDialog(2) builds a new one from the text.
        updateTrackInfoText();
        showingTrackInfo = true;
        forgetTrackInfoDialog();
        showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "StreamMetadata");
    }

    /** Empties dialog 2's fields, so nothing of an earlier track carries over. */
    void clearTrackInfo() {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
        trackInfoText = "";
    }

    /** Makes dialog 2's text from the fields; empty ones are left out. */
    void updateTrackInfoText() {
        // Example: artist "A", album "", year "", empty stream info and description "D" give the
        // formatted artist line, a newline, then "D".
        StringBuilder text = new StringBuilder();
        appendLine(text, R.string.track_info_artist, trackInfoArtist);
        appendLine(text, R.string.track_info_album, trackInfoAlbum);
        appendLine(text, R.string.track_info_year, trackInfoYear);
        // Format 0 appends the stream info and the description as they are, with no label.
        appendLine(text, 0, trackInfoShoutcast);
        appendLine(text, 0, trackInfoDescription);
        trackInfoText = text.toString();
    }

    /** Drops the dialog 2 an earlier showDialog kept, so the next one is made from the fields. */
    void forgetTrackInfoDialog() {
        removeDialog(2);
    }

    /** Adds value on a line of its own, through the format string unless format is 0. */
    private void appendLine(StringBuilder text, int format, String value) {
        // TextUtils.isEmpty is true for both null and "", so missing fields never add a blank
        // line.
        if (!TextUtils.isEmpty(value)) {
            // The newline goes only between lines, so the text never starts or ends with one.
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(format == 0 ? value : getString(format, value));
        }
    }

    /** The current playlist's tracks, title over description; a tap shows the track's info. */
    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        /**
         * The list handed to setTracks is kept as given, not copied.
         */
        private List<AudioItem> tracks = Collections.emptyList();

        void setTracks(List<AudioItem> tracks) {
            this.tracks = tracks;
            // Rebinds every row, because the whole list may have changed.
            notifyDataSetChanged();
        }

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(getLayoutInflater().inflate(R.layout.track_item, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            // Holders are recycled, so the item is reset on each bind. The click listener then
            // opens the row's current track.
            holder.item = tracks.get(position);
            holder.title.setText(holder.item.title);
            holder.description.setText(holder.item.description);
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    private final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        AudioItem item;

        TrackHolder(View view) {
            super(view);
            title = view.findViewById(R.id.track_title);
            description = view.findViewById(R.id.track_description);
            // Installed once per holder. It reads item at click time, not at construction.
            view.setOnClickListener(v -> showTrackInfo(item));
        }
    }
}
