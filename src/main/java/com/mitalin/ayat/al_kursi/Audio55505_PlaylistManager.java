/*
 * Loads, expands and saves playlists on an IntentService worker thread, one intent at a time, and
 * reports each outcome through local broadcasts. Every step records a LoadStatus twice: in the
 * volatile field and, through a synchronous commit, in SharedPreferences under "STATUS". Because
 * of the second copy, static helpers such as getStatus and isLoadingOrExpanding can report
 * progress to other components without a service instance. A successful LOAD or EXPAND stores its
 * playlist in the static currentPlaylist, and EXPAND and SAVE work on that playlist. Either a
 * prior LOAD or setCurrentPlaylist must supply it, or those actions end in an error status. A
 * CANCEL intent is handled in onStartCommand on the main thread: it flags the read job and the
 * builder in progress so the worker notices, then stops the service.
 */
package com.mitalin.ayat.al_kursi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio55505_PlaylistManager extends IntentService
{
        /**
         * Set on the main thread by a CANCEL intent and read on the worker thread, hence volatile.
         * Nothing in this class resets it, so it stays set for the rest of this instance.
         */
        private volatile boolean cancelled;
        /**
         * Mirrors the persisted status. broadcastError and the PLAYLIST_NOT_LOADED broadcast read
         * it, so it must be set before either is sent.
         */
        private volatile LoadStatus status = LoadStatus.UNKNOWN;
        /**
         * Holds the file job in progress, whether a read or a write, so that onStartCommand and
         * onDestroy can mark it cancelled from another thread.
         */
        private volatile Playlist.PlaylistFile playlistFile;
        private volatile Playlist.Builder playlistExpander;
        private LocalBroadcastManager broadcaster;
        /**
         * Static, so it is shared across service instances and outlives stopSelf for as long as
         * the process lives.
         */
        private static Playlist currentPlaylist;
        
        public Audio55505_PlaylistManager() {
            super("Audio55505_PlaylistManager");
        }
        
        /**
         * A max age of 0 disables the staleness check, so any readable file is accepted. Without
         * this extra, onHandleIntent uses one day.
         */
        static Intent newLoadIntent(final Context context, final String filename) {
            // Action strings use getActionPrefix, but the extra keys use the shorter
            // "com.mitalin.ayat.al_kursi.PlaylistManager.extra." prefix. Receivers and senders
            // must use the extra keys exactly as written here.
            final Intent intent = new Intent("com.mitalin.ayat.al_kursi.Audio55505.PlaylistManager.action.LOAD", null, context, Audio55505_PlaylistManager.class);
            intent.putExtra("com.mitalin.ayat.al_kursi.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("com.mitalin.ayat.al_kursi.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
            return intent;
        }
        
        /**
         * Returns null on cancellation, read failure, staleness or any exception, and the playlist
         * otherwise. A fresh PlaylistFile is created on each call so cancellation targets the
         * current read. The FileNotFoundException catch precedes the IOException catch because it
         * is a subclass.
         */
        private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        	Playlist playlist = null;
            this.playlistFile = new Playlist.PlaylistFile();
            try {
            	final long currentTimeMillis = System.currentTimeMillis();
                this.playlistFile.read(this, filename);
                // This branch leaves the status unchanged, so it stays LOADING. onHandleIntent
                // then reports either the cancellation or a PLAYLIST_NOT_LOADED broadcast carrying
                // LOADING.
                if (this.playlistFile.isCancelled() || this.playlistFile.state == Playlist.PlaylistFile.State.FAILED) {
                    return playlist;
                }
                else {
                    // Example: a file stamped two days ago against a one-day maximum gives age
                    // 172800000 > 86400000, which makes it STALE.
                    final long age = currentTimeMillis - this.playlistFile.timestamp;
                    // With a positive maximum age, files that are too old or dated in the future are stale
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        this.setStatus(LoadStatus.STALE);
                        return null;
                    } else {
                        playlist = new Playlist(this.playlistFile, this);
                        this.setStatus(LoadStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the PLAYLIST_LOADED
                        // broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
                }
            }
            catch (FileNotFoundException e) {
                this.setStatus(LoadStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(LoadStatus.ERROR_LOADING);
            }
            return playlist;
        }
        
        /**
         * Reads the same private preferences file that setStatus writes, so any wrapper of the app
         * context sees the service's latest status. Enum.valueOf throws if the stored string
         * matches no LoadStatus constant.
         */
        static LoadStatus getStatus(final ContextWrapper contextWrapper) {
            final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mitalin.ayat.al_kursi.Audio55505.PlaylistManager", MODE_PRIVATE);
            LoadStatus loadStatus;
            if (sharedPreferences != null) {
                loadStatus = LoadStatus.UNKNOWN;
                if (sharedPreferences.contains("STATUS")) {
                    loadStatus = LoadStatus.valueOf(sharedPreferences.getString("STATUS", LoadStatus.UNKNOWN.name()));
                }
            }
            else {
                loadStatus = LoadStatus.UNKNOWN;
            }
            return loadStatus;
        }
        
        /**
         * Action and broadcast names are this prefix followed by, for example, "action.LOAD" or
         * "broadcast.PLAYLIST_LOADED".
         */
        public static String getActionPrefix() {
            return "com.mitalin.ayat.al_kursi.Audio55505.PlaylistManager.";
        }
        
        /**
         * The commit is synchronous, so the new status is stored before any broadcast that
         * follows. A receiver that calls getStatus therefore sees the value that matches the
         * broadcast.
         */
        private void setStatus(LoadStatus status) {
                        this.status = status;
                        SharedPreferences sharedPreferences = this.getSharedPreferences("com.mitalin.ayat.al_kursi.Audio55505.PlaylistManager", MODE_PRIVATE);
                        if (sharedPreferences != null) {
                                SharedPreferences.Editor edit = sharedPreferences.edit();
                                if (edit != null) {
                                        edit.putString("STATUS", status.name());
                                        edit.commit();
                                }
                        }
        }
        
        static void setCurrentPlaylist(final Playlist currentPlaylist) {
            Audio55505_PlaylistManager.currentPlaylist = currentPlaylist;
        }
        
        /**
         * The status extra comes from the field, so callers set the status first. A null filename
         * or playlist id is simply omitted from the intent.
         */
        private void broadcastError(final String filename, final String playlistId) {
            final Intent intent = new Intent();
            intent.setAction("com.mitalin.ayat.al_kursi.Audio55505.PlaylistManager.broadcast.ERROR");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mitalin.ayat.al_kursi.PlaylistManager.extra.STATUS", this.status.name());
            if (filename != null) {
                intent.putExtra("com.mitalin.ayat.al_kursi.PlaylistManager.extra.FILENAME", filename);
            }
            if (playlistId != null) {
                intent.putExtra("com.mitalin.ayat.al_kursi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
            }
            this.broadcaster.sendBroadcast(intent);
        }
        
        static Playlist getCurrentPlaylist() {
            return Audio55505_PlaylistManager.currentPlaylist;
        }
        
        static boolean isExpanding(final ContextWrapper contextWrapper) {
            return getStatus(contextWrapper) == LoadStatus.EXPANDING;
        }
        
        static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
            final LoadStatus status = getStatus(contextWrapper);
            return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
        }
        
        /**
         * EXPANDING counts here because an expand can end in a save when SAVE_AFTER_EXPANDING is
         * set.
         */
        static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
            final LoadStatus status = getStatus(contextWrapper);
            return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
        }
        
        @Override
        public void onCreate() {
            super.onCreate();
            this.broadcaster = LocalBroadcastManager.getInstance(this);
        }
        
        @Override
        public void onDestroy() {
            // A read that is pending or running is marked cancelled. A save in progress is left
            // untouched so its write can finish.
            if (this.status != LoadStatus.SAVING && this.playlistFile != null && (this.playlistFile.state == Playlist.PlaylistFile.State.PENDING || this.playlistFile.state == Playlist.PlaylistFile.State.RUNNING)) {
                this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
            }
            if (this.playlistExpander != null && (this.playlistExpander.state == Playlist.Builder.State.PENDING || this.playlistExpander.state == Playlist.Builder.State.RUNNING)) {
                this.playlistExpander.cancel();
            }
            super.onDestroy();
        }
        
        @Override
        protected void onHandleIntent(final Intent intent) {
            if (intent != null) {
                final String action = intent.getAction();
                if ("com.mitalin.ayat.al_kursi.Audio55505.PlaylistManager.action.LOAD".equals(action)) {
                    this.setStatus(LoadStatus.LOADING);
                    final String filename = intent.getStringExtra("com.mitalin.ayat.al_kursi.PlaylistManager.extra.FILENAME");
                    // When the extra is absent, the maximum age is one day. newLoadIntent always
                    // passes 0, which accepts any age.
                    final long maxAgeMillis = intent.getLongExtra("com.mitalin.ayat.al_kursi.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                    if (filename == null || "".equals(filename)) {
                        this.setStatus(LoadStatus.ERROR_LOADING);
                        this.broadcastError(filename, null);
                    }
                    else {
                        final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                        // A cancellation outranks the load result: even a playlist that loaded is
                        // reported as CANCELLED_LOADING when a cancel arrived meanwhile.
                        if (this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                            this.setStatus(LoadStatus.CANCELLED_LOADING);
                            this.broadcastError(filename, null);
                        }
                        else if (playlist != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.mitalin.ayat.al_kursi.Audio55505.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so receivers that
                            // call getCurrentPlaylist get the new playlist.
                            Audio55505_PlaylistManager.currentPlaylist = playlist;
                            loadedIntent.putExtra("com.mitalin.ayat.al_kursi.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.mitalin.ayat.al_kursi.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcaster.sendBroadcast(loadedIntent);
                        }
                        else {
                            final Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction("com.mitalin.ayat.al_kursi.Audio55505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra("com.mitalin.ayat.al_kursi.PlaylistManager.extra.STATUS", this.status.name());
                            notLoadedIntent.putExtra("com.mitalin.ayat.al_kursi.PlaylistManager.extra.FILENAME", filename);
                            this.broadcaster.sendBroadcast(notLoadedIntent);
                        }
                    }
                }
                else if ("com.mitalin.ayat.al_kursi.Audio55505.PlaylistManager.action.EXPAND".equals(action)) {
                    this.setStatus(LoadStatus.EXPANDING);
                    final Playlist currentPlaylist = Audio55505_PlaylistManager.currentPlaylist;
                    if (currentPlaylist != null) {
                        final String id = currentPlaylist.id;
                        // An absent extra yields 0, so callers must supply all four array ids for
                        // getStringArray below.
                        final int filesResId = intent.getIntExtra("com.mitalin.ayat.al_kursi.PlaylistManager.extra.FILES_RES_ID", 0);
                        final int titlesResId = intent.getIntExtra("com.mitalin.ayat.al_kursi.PlaylistManager.extra.TITLES_RES_ID", 0);
                        final int descriptionsResId = intent.getIntExtra("com.mitalin.ayat.al_kursi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                        final int trackTypesResId = intent.getIntExtra("com.mitalin.ayat.al_kursi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                        final String filename = intent.getStringExtra("com.mitalin.ayat.al_kursi.PlaylistManager.extra.FILENAME");
                        boolean saveAfterExpanding = false;
                        // A null filename passes this check, so a save can still be requested.
                        // savePlaylist then rejects the null name with ERROR_SAVING.
                        if (!"".equals(filename)) {
                            saveAfterExpanding = intent.getBooleanExtra("com.mitalin.ayat.al_kursi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                        }
                        Playlist expanded;
                        if (this.cancelled) {
                            this.setStatus(LoadStatus.CANCELLED_EXPANDING);
                            this.broadcastError(null, currentPlaylist.id);
                            expanded = null;
                        }
                        else {
                            final Resources resources = this.getResources();
                            if (resources != null) {
                                // The builder receives only the current playlist's id and title,
                                // plus the metadata copied below. Its tracks come only from the
                                // four resource arrays.
                                this.playlistExpander = new Playlist.Builder(currentPlaylist.id, currentPlaylist.title);
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                final Playlist.Builder expander = this.playlistExpander;
                                expander.description = currentPlaylist.description;
                                expander.author = currentPlaylist.author;
                                expander.category = currentPlaylist.category;
                                expander.version = currentPlaylist.version;
                                expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                            else {
                                expanded = null;
                            }
                        }
                        // This cancellation check comes first, so a builder cancelled while the
                        // tracks were being added is reported even if build returned a playlist.
                        if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                            this.setStatus(LoadStatus.CANCELLED_EXPANDING);
                            this.broadcastError(null, id);
                        }
                        else if (expanded != null) {
                            this.setStatus(LoadStatus.EXPANDED);
                            // AudioService receives the expanded playlist, which also replaces
                            // currentPlaylist just below.
                            AudioService.onPlaylistExpanded(expanded);
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.mitalin.ayat.al_kursi.Audio55505.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio55505_PlaylistManager.currentPlaylist = expanded;
                            expandedIntent.putExtra("com.mitalin.ayat.al_kursi.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            this.broadcaster.sendBroadcast(expandedIntent);
                            // The save runs after the PLAYLIST_EXPANDED broadcast and moves the
                            // status on through SAVING to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                this.savePlaylist(expanded, filename);
                            }
                        }
                        else {
                            this.setStatus(LoadStatus.ERROR_EXPANDING);
                            this.broadcastError(null, id);
                        }
                    }
                    else {
                        this.setStatus(LoadStatus.ERROR_EXPANDING);
                        this.broadcastError(null, null);
                    }
                }
                else if ("com.mitalin.ayat.al_kursi.Audio55505.PlaylistManager.action.SAVE".equals(action)) {
                    this.setStatus(LoadStatus.SAVING);
                    // Saves whatever currentPlaylist holds at the time. A null playlist or
                    // filename ends in ERROR_SAVING.
                    this.savePlaylist(Audio55505_PlaylistManager.currentPlaylist, intent.getStringExtra("com.mitalin.ayat.al_kursi.PlaylistManager.extra.FILENAME"));
                }
            }
        }
        
        @Override
        public int onStartCommand(final Intent intent, final int flags, final int startId) {
            // This runs on the main thread before the intent is queued, so a CANCEL takes effect
            // at once, even while the worker is busy with a LOAD or an EXPAND.
            if (intent != null && "com.mitalin.ayat.al_kursi.Audio55505.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                this.cancelled = true;
                if (this.playlistFile != null) {
                    this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                this.stopSelf();
            }
            return super.onStartCommand(intent, flags, startId);
        }
        
        private void savePlaylist(final Playlist playlist, final String filename) {
            // Invalid input is reported without touching playlistFile.
            if (playlist == null || filename == null || "".equals(filename)) {
                this.setStatus(LoadStatus.ERROR_SAVING);
                this.broadcastError(filename, null);
            }
            else {
                this.setStatus(LoadStatus.SAVING);
                // playlistFile now points at the write job, so onStartCommand can still mark it,
                // while onDestroy skips it because the status is SAVING.
                this.playlistFile = new Playlist.PlaylistFile(playlist);
                try {
                    this.playlistFile.state = Playlist.PlaylistFile.State.RUNNING;
                    DataOutputStream o = null;
                    try {
                        // MODE_PRIVATE replaces any existing app-private file with this name.
                        o = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(filename, MODE_PRIVATE)));
                        this.playlistFile.write(o);
                        this.playlistFile.state = Playlist.PlaylistFile.State.DONE;
                    }
                    catch (IOException e) {
                        this.playlistFile.state = Playlist.PlaylistFile.State.FAILED;
                        throw e;
                    }
                    finally {
                        // Flush and close run even after a failed write, and close even after a failed
                        // flush. An IOException from them still reaches the outer catch, even after
                        // the state was set to DONE.
                        if (o != null) {
                            try {
                                o.flush();
                            }
                            finally {
                                o.close();
                            }
                        }
                    }
                    // Reached only when the write, the flush and the close all succeeded.
                    this.setStatus(LoadStatus.SAVED);
                    final Intent intent = new Intent();
                    intent.setAction("com.mitalin.ayat.al_kursi.Audio55505.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mitalin.ayat.al_kursi.PlaylistManager.extra.FILENAME", filename);
                    this.broadcaster.sendBroadcast(intent);
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
                // Reached only after an IOException from opening, writing, flushing or closing the
                // file.
                this.setStatus(LoadStatus.ERROR_SAVING);
                this.broadcastError(filename, null);
            }
        }
}
