/*
 * Plays a list of track ids in the background with MediaPlayer and keeps a media session, a
 * foreground notification and an optional bound callback in step with it. Public controls, media
 * session callbacks and notification buttons all become ActionTask objects posted to the
 * main-thread handler, so dispatch runs them one at a time in posting order. The only exception is
 * the STOP that onDestroy runs directly. dispatch updates the service playlist and index in the
 * MusicLibrary application object and starts or releases the player. refreshPlaybackState then
 * posts an update of the notification, the session state and the control panel. A one-thread
 * scheduler posts updateProgress each second while playing, and updateProgress stores the fraction
 * played in the library.
 */
package net.albetix.siesta.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.albetix.siesta.R;
import net.albetix.siesta.MusicLibrary;
import net.albetix.siesta.SiestaException;
import net.albetix.siesta.playlist.model.Track;
import net.albetix.siesta.setting.RepeatMode;
import net.albetix.siesta.ui.SiestaMainActivity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SiestaService extends Service {

    /**
     * Each constant is handled by one case of dispatch. PLAY carries a Long[] and an Integer,
     * REMOVE carries a Long, and the others take no arguments.
     */
    private enum Action {
        PLAY, STOP, PAUSE, RESUME, NEXT, PREVIOUS, REMOVE
    }

    /**
     * Every method is called on the main thread through mainHandler, and only if a listener is set
     * when the posted task runs.
     */
    public interface ServiceCallback {
        void updateControlPanel();

        void onProgress();

        void onError(Throwable throwable);
    }

    /**
     * Actions, callback calls and state refreshes are posted here, so they run on the main thread
     * in the order they were posted.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Each posted callback checks this field when it runs, so clearing it with setCallback(null)
     * also drops notifications that are still pending.
     */
    private ServiceCallback listener = null;

    /**
     * A single worker thread runs only the progress tick, and the tick posts the real work back to
     * the main thread.
     */
    private final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
    /**
     * The repeating tick for the current playback, which stopPlayer cancels.
     */
    private ScheduledFuture<?> progressTask = null;

    private final PlayerListener playerListener = new PlayerListener();
    /**
     * Null whenever no track is loaded. getPlayerState reads null as STOPPED and a player that is
     * not playing as PAUSED.
     */
    private MediaPlayer mediaPlayer = null;
    /**
     * After startPlayback this holds the track duration in ms, used as the progress denominator.
     * PAUSE and STOP overwrite it with the current position, and RESUME puts the duration back.
     */
    private int position = -1;
    /** Index of the first track in a row of tracks that could not be played, or -1. */
    private int failedIndex = -1;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private RemoteViews notificationView;
    private PendingIntent contentIntent;
    /**
     * Tells updateNotification whether to call startForeground or just notify. It is cleared
     * whenever the service leaves the foreground.
     */
    private boolean foregroundStarted;
    private MediaSession mediaSession;
    private MediaController mediaController;

    /**
     * Wraps the custom RemoteViews in the system notification frame.
     */
    private static final NotificationCompat.Style mediaStyle = new NotificationCompat.DecoratedCustomViewStyle();

    /**
     * Assigns the final fields progressUpdater and sessionCallback, which are declared further
     * down. The callback maps each transport control to the matching posted action. onPlay maps to
     * RESUME, so it also restarts a stopped player from the saved progress.
     */
    public SiestaService() {
        progressUpdater = () -> SiestaService.this.updateProgress();
        sessionCallback = new MediaSession.Callback() {
            @Override
            public void onSkipToNext() {
                skipNext();
            }

            @Override
            public void onSkipToPrevious() {
                skipPrevious();
            }

            @Override
            public void onStop() {
                stop();
            }

            @Override
            public void onPlay() {
                resume();
            }

            @Override
            public void onPause() {
                pause();
            }
        };
    }

    /**
     * Each bind returns a new LocalBinder whose getService hands the caller this service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    /**
     * Sets up everything later steps rely on. notificationManager must exist before
     * createNotificationChannel runs, and onStartCommand uses mediaController, which wraps this
     * service's own session token.
     */
    @Override
    public void onCreate() {
        // With this policy a cancelled progress task leaves the queue at once instead of waiting
        // for its next run time.
        executor.setRemoveOnCancelPolicy(true);
        foregroundStarted = false;

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationView = new RemoteViews(getPackageName(), R.layout.notification);
        notificationView.setTextColor(R.id.text_playing_title, Color.BLACK);
        notificationView.setImageViewResource(R.id.button_previous_track, R.drawable.ic_skip_previous);
        Intent serviceIntent = new Intent(getApplicationContext(), SiestaService.class);
        // The three buttons restart this service with an "act" extra that onStartCommand reads.
        // Extras do not distinguish PendingIntents, so each one uses its act value as request
        // code; otherwise FLAG_UPDATE_CURRENT would merge all three into one.
        serviceIntent.putExtra("act", 0x100);
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 0x100, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationView.setOnClickPendingIntent(R.id.button_previous_track, pendingIntent);

        notificationView.setImageViewResource(R.id.button_next_track, R.drawable.ic_skip_next);
        serviceIntent = new Intent(getApplicationContext(), SiestaService.class);
        serviceIntent.putExtra("act", 0x101);
        pendingIntent = PendingIntent.getService(getApplicationContext(), 0x101, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationView.setOnClickPendingIntent(R.id.button_next_track, pendingIntent);

        serviceIntent = new Intent(getApplicationContext(), SiestaService.class);
        serviceIntent.putExtra("act", 0x102);
        pendingIntent = PendingIntent.getService(getApplicationContext(), 0x102, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationView.setOnClickPendingIntent(R.id.button_play_control, pendingIntent);

        Intent notificationIntent = new Intent(getApplicationContext(), SiestaMainActivity.class);
        // SINGLE_TOP reuses the activity if it is already on top instead of stacking a new copy.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        contentIntent = PendingIntent.getActivity(
                getApplicationContext(), 99, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT
        );

        notificationBuilder = new NotificationCompat.Builder(this, createNotificationChannel());

        mediaSession = new MediaSession(this, "SiestaService");
        mediaSession.setCallback(sessionCallback);
        // Media buttons and transport controls from outside the app reach sessionCallback through
        // this session.
        mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setActive(true);
        // Notification buttons go through this controller into the session, so they follow the
        // same path as external media controls.
        mediaController = new MediaController(this, mediaSession.getSessionToken());
    }

    @Override
    public void onDestroy() {
        // STOP runs at once, so the player is released before the session. Whatever is still
        // queued would act on the released session, so it is dropped.
        executor.shutdown();

        dispatch(Action.STOP, new Object[0]);
        // Also drops the refresh that the STOP above has just posted.
        mainHandler.removeCallbacksAndMessages(null);

        mediaSession.setActive(false);
        mediaSession.release();
        mediaSession = null;
    }

    /**
     * An intent with no act extra or an unknown value does nothing. After START_STICKY the system
     * may restart the service with a null intent, which the null check absorbs.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            switch (intent.getIntExtra("act", 0)) {
                case 0x100:
                    mediaController.getTransportControls().skipToPrevious();
                    break;
                case 0x101:
                    mediaController.getTransportControls().skipToNext();
                    break;
                case 0x102:
                    // The button toggles on the live player state. PLAYING pauses, and PAUSED or
                    // STOPPED plays, where play with no player reloads the current track from the
                    // saved progress.
                    if (getPlayerState() == PlaybackState.PLAYING) {
                        mediaController.getTransportControls().pause();
                    } else {
                        mediaController.getTransportControls().play();
                    }
                    break;
            }
        }

        return START_STICKY;
    }

    /**
     * Posting makes onError run on the main thread whichever thread reported the error.
     */
    private void reportError(@NotNull Throwable throwable) {
        mainHandler.post(() -> {
            if (listener != null) {
                listener.onError(throwable);
            }
        });
    }

    public void setCallback(@Nullable ServiceCallback listener) {
        this.listener = listener;
    }

    /**
     * The list is copied into a Long[] now, so later changes to trackIds do not reach the queued
     * PLAY. trackIndex is boxed to the Integer that dispatch casts back.
     */
    public void play(List<Long> trackIds, int trackIndex) {
        final Long[] tracks = new Long[trackIds.size()];
        postAction(SiestaService.Action.PLAY, trackIds.toArray(tracks), trackIndex);
    }

    public void skipNext() {
        postAction(SiestaService.Action.NEXT);
    }

    public void skipPrevious() {
        postAction(SiestaService.Action.PREVIOUS);
    }

    public void pause() {
        postAction(SiestaService.Action.PAUSE);
    }

    public void resume() {
        postAction(SiestaService.Action.RESUME);
    }

    public void stop() {
        postAction(SiestaService.Action.STOP);
    }

    /**
     * Reads the player directly rather than posting, so it reflects actions already dispatched but
     * not ones still queued.
     */
    public PlaybackState getPlayerState() {
        final PlaybackState state;
        if (mediaPlayer == null) {
            state = PlaybackState.STOPPED;
        } else if (mediaPlayer.isPlaying()) {
            state = PlaybackState.PLAYING;
        } else {
            state = PlaybackState.PAUSED;
        }
        return state;
    }

    public void removeTrack(long trackId) {
        postAction(Action.REMOVE, trackId);
    }

    /**
     * Runs one action on the calling thread. Cases that start or release the player finish by
     * calling startPlayback or refreshPlaybackState, so the notification and session follow the
     * change.
     */
    private void dispatch(@NotNull Action action, @NotNull Object[] arguments) {
        switch (action) {
            case PLAY:
                // The old player and its tick are released first, so switching lists never leaves
                // two players running.
                stopPlayer();
                final Long[] tracks = (Long[]) arguments[0];
                final Integer trackIndex = (Integer) arguments[1];
                // The new list and index are stored and saved before playback starts, so a track
                // that fails still leaves them as the service playlist.
                getSiestaApp().getServicePlayList().setTracks(tracks);
                getSiestaApp().setTrackIndex(trackIndex);
                getSiestaApp().saveServicePlayList();
                // Zero progress skips the seek in startPlayback, so a new list always starts at
                // the beginning of its track.
                startPlayback(0.0f);
                break;
            case RESUME:
                // With no player, the current track is reloaded at the saved fraction. For
                // example, 0.25 of a 200000 ms track seeks to 50000 ms.
                if (mediaPlayer == null) {
                    float progress = getSiestaApp().getProgress();
                    startPlayback(progress);
                } else {
                    position = mediaPlayer.getDuration();
                    mediaPlayer.start();
                    refreshPlaybackState();
                }
                break;
            case PAUSE:
                if (mediaPlayer != null) {
                    position = mediaPlayer.getCurrentPosition();
                    getSiestaApp().saveState();
                    mediaPlayer.pause();
                    refreshPlaybackState();
                }
                break;
            case STOP:
                if (mediaPlayer != null) {
                    // The player is released, so the next RESUME goes through startPlayback with
                    // the saved progress.
                    position = mediaPlayer.getCurrentPosition();
                    getSiestaApp().saveState();
                    stopPlayer();
                    refreshPlaybackState();
                }
                break;
            case NEXT:
                stopPlayer();
                getSiestaApp().nextTrack();
                // A negative index after advancing means there is no next track, so playback stays
                // stopped and the notification and controls are told so.
                if (getSiestaApp().getCurrentTrackIndex() >= 0) {
                    startPlayback(0.0f);
                } else {
                    refreshPlaybackState();
                }
                break;
            case PREVIOUS:
                stopPlayer();
                getSiestaApp().previousTrack();
                if (getSiestaApp().getCurrentTrackIndex() >= 0) {
                    startPlayback(0.0f);
                } else {
                    refreshPlaybackState();
                }
                break;
            case REMOVE:
                final Long removed = (Long) arguments[0];
                final Track current = getSiestaApp().getCurrentTrack();
                // removed is a Long and getId returns a long, so == unboxes and compares
                // values. skipNext is only posted, so it runs after removeTrack below has changed
                // the list.
                if (current != null && removed == current.getId()) {
                    // The player is released at once, so the removed track stops before the queued
                    // skip runs.
                    stopPlayer();
                    skipNext();
                }
                getSiestaApp().removeTrack(removed);
                break;
        }
    }

    /**
     * Varargs pack the arguments into the Object[] that dispatch indexes. Primitives are boxed, so
     * removeTrack's long arrives as a Long and play's int as an Integer.
     */
    private void postAction(@NotNull Action action, Object... arguments) {
        mainHandler.post(new ActionTask(action, arguments));
    }

    /**
     * Pairs an action with its arguments so the pair can wait in the handler queue.
     */
    private class ActionTask implements Runnable {
        private final Action action;
        private final Object[] arguments;

        ActionTask(Action action, Object... arguments) {
            this.action = action;
            this.arguments = arguments;
        }

        @Override
        public void run() {
            dispatch(action, arguments);
        }
    }

    public class LocalBinder extends Binder {
        public SiestaService getService() {
            return SiestaService.this;
        }
    }

    /**
     * One instance serves every player: startPlayback attaches it and stopPlayer detaches it.
     */
    private class PlayerListener implements MediaPlayer.OnPreparedListener,
            MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

        @Override
        public void onPrepared(MediaPlayer mp) {
            refreshPlaybackState();
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            // Both calls are posted, and they run in this order. STOP saves state and releases the
            // player, then NEXT advances the index and starts the next track.
            stop();
            skipNext();
        }

        /**
         * Returning true marks the error as handled, so MediaPlayer does not also call
         * onCompletion. The error reaches the callback after two posts, one here and one inside
         * reportError.
         */
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            final String message = getString(R.string.error_playback_unknown);
            mainHandler.post(() -> {
                reportError(new SiestaException(message));
            });
            return true;
        }
    }

    /**
     * Posted by the scheduled tick once a second while the player is playing.
     */
    private final Runnable progressUpdater;

    /**
     * The application object must implement MusicLibrary, or this cast throws ClassCastException
     * on the first action.
     */
    private MusicLibrary getSiestaApp() {
        return (MusicLibrary) getApplicationContext();
    }

    /**
     * Starts the library's current track at the given fraction of its duration and schedules the
     * progress tick. A null track, or any exception while setting up the player, goes to
     * skipPastUnplayableTrack.
     */
    private void startPlayback(float progress) {
        final Track current = getSiestaApp().getCurrentTrack();
        if (current != null) {
            final String trackFilePath = current.getPath();
            try {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnPreparedListener(playerListener);
                mediaPlayer.setOnCompletionListener(playerListener);
                mediaPlayer.setOnErrorListener(playerListener);
                mediaPlayer.setDataSource(trackFilePath);
                // prepare() is synchronous and blocks the main thread while the file opens. Any
                // failure is caught below, reported, and followed by a skip to the next track (a stop
                // under repeat single, or once the skips come back to the first track that failed).
                mediaPlayer.prepare();

                // Metadata is set only after prepare succeeds, so a track that fails never
                // replaces the title already shown.
                final MediaMetadata metadata = new MediaMetadata.Builder()
                        .putString(MediaMetadata.METADATA_KEY_TITLE, current.getTitle())
                        .putString(MediaMetadata.METADATA_KEY_ARTIST, current.getArtist())
                        .putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, current.getTitle())
                        .putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, current.getArtist())
                        .build();
                mediaSession.setMetadata(metadata);

                position = mediaPlayer.getDuration();
                // The seek is skipped when the duration is not positive or progress is zero.
                if (position > 0 && progress > 0) {
                    int targetPosition = (int) (position * progress);
                    mediaPlayer.seekTo(targetPosition);
                }
                mediaPlayer.start();
                // A successful start ends any run of failures, so a later failure starts a new run
                // from its own index.
                failedIndex = -1;

                // The tick first runs at once and then every second on the executor thread. It
                // copies mediaPlayer to a local, so a null written between the check and the call
                // cannot reach isPlaying.
                progressTask = executor.scheduleAtFixedRate(() -> {
                    final MediaPlayer player = mediaPlayer;
                    if (player != null && player.isPlaying()) {
                        mainHandler.post(progressUpdater);
                    }
                }, 0, 1, TimeUnit.SECONDS);
            } catch (Exception e) {
                reportError(e);
                skipPastUnplayableTrack();
            }
        } else {
            // A null current track is skipped like a track that cannot play.
            skipPastUnplayableTrack();
        }
    }

    /**
     * Under repeat single the next track is this one again, and under repeat list the skips can
     * come back to the first track that failed: stop instead of retrying it.
     */
    private void skipPastUnplayableTrack() {
        final int index = getSiestaApp().getCurrentTrackIndex();
        // Only the first failure of a run is recorded. Failures at index 1 and then index 2 keep
        // failedIndex at 1, and playback stops once a failing track's next index is 1.
        if (failedIndex < 0) {
            failedIndex = index;
        }
        final RepeatMode repeatMode = getSiestaApp().getRepeatMode();
        if (repeatMode == RepeatMode.REPEAT_SINGLE
                || getSiestaApp().getServicePlayList().nextTrackIndex(index, repeatMode) == failedIndex) {
            // Reset so that a later, separate failure starts its own run.
            failedIndex = -1;
            stopPlayer();
            refreshPlaybackState();
        } else {
            skipNext();
        }
    }

    private void stopPlayer() {
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
            } finally {
                // Being in finally, release runs even if stop throws.
                mediaPlayer.release();
            }

            mediaPlayer.setOnPreparedListener(null);
            mediaPlayer.setOnCompletionListener(null);
            mediaPlayer.setOnErrorListener(null);
        }
        mediaPlayer = null;

        if (progressTask != null) {
            // cancel(false) does not interrupt a tick already running.
            progressTask.cancel(false);
        }
    }

    private void updateProgress() {
        if (mediaPlayer != null) {
            int currentPosition = mediaPlayer.getCurrentPosition();
            // While playing, position holds the duration, so 45000 ms into 180000 ms gives 0.25. A
            // zero or negative duration reports 1.0 instead of dividing by it.
            float progress = position > 0 ? ((float) currentPosition / position) : 1.0f;
            getSiestaApp().setProgress(progress);
            notifyProgress();
        }
    }

    /**
     * Builds the session's allowed-action bitmask. PLAY is always set and PAUSE only while
     * playing. In a three-track list, index 0 allows skipping next only, index 2 previous only,
     * and index 1 both. An empty list allows only PLAY.
     */
    private long computeActions(PlaybackState state) {
        final List<Long> trackIds = getSiestaApp().getServicePlayList().getTracks();
        final int currentTrackIndex = getSiestaApp().getCurrentTrackIndex();
        if (trackIds.isEmpty()) {
            return android.media.session.PlaybackState.ACTION_PLAY;
        }
        long actions = android.media.session.PlaybackState.ACTION_PLAY;
        if (state == PlaybackState.PLAYING) {
            actions |= android.media.session.PlaybackState.ACTION_PAUSE;
        }
        if (currentTrackIndex > 0) {
            actions |= android.media.session.PlaybackState.ACTION_SKIP_TO_PREVIOUS;
        }
        if (currentTrackIndex < trackIds.size() - 1) {
            actions |= android.media.session.PlaybackState.ACTION_SKIP_TO_NEXT;
        }
        return actions;
    }

    /**
     * Returns null when there is no current track, which updateNotification reads as the signal to
     * leave the foreground and remove the notification. The one RemoteViews and builder are
     * changed in place on each call.
     */
    private Notification buildNotification(PlaybackState state, @Nullable Track playing) {
        if (playing == null) {
            return null;
        }
        notificationView.setTextViewText(R.id.text_playing_title, playing.getTitle());
        notificationView.setTextViewText(R.id.text_playing_artist, playing.getArtist());
        boolean isPlaying = state == PlaybackState.PLAYING;
        notificationView.setImageViewResource(R.id.button_play_control, isPlaying ? R.drawable.ic_pause : R.drawable.ic_play_arrow);
        notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
        notificationBuilder.setSmallIcon(R.drawable.ic_notification);
        notificationBuilder.setContentTitle(getString(R.string.app_name));
        notificationBuilder.setStyle(mediaStyle);
        notificationBuilder.setContent(notificationView);
        notificationBuilder.setContentIntent(contentIntent);
        return notificationBuilder.build();
    }

    /**
     * Id 1 is used for both startForeground and notify, so each update replaces the single service
     * notification.
     */
    private void updateNotification(PlaybackState state, @Nullable Track playing) {
        Notification notification = buildNotification(state, playing);
        if (notification == null) {
            if (foregroundStarted) {
                stopForeground(true);
                foregroundStarted = false;
            }
        } else {
            if (foregroundStarted) {
                notificationManager.notify(1, notification);
            } else {
                startForeground(1, notification);
                foregroundStarted = true;
            }
        }
    }

    /**
     * Channels exist only from API 26, and on older releases the builder ignores the channel id,
     * so an empty one is returned. Low importance keeps the notification silent.
     */
    private String createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String NOTIFICATION_CHANNEL_ID = "siesta";
            NotificationChannel channel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(channel);
            return NOTIFICATION_CHANNEL_ID;
        }
        return "";
    }

    private final MediaSession.Callback sessionCallback;

    /**
     * Deferring through the handler runs onProgress after the current main-thread task.
     */
    private void notifyProgress() {
        mainHandler.post(() -> {
            if (listener != null) {
                listener.onProgress();
            }
        });
    }

    /**
     * Posted rather than run at once, so it sees the player and library after the current action
     * and any earlier queued work.
     */
    private void refreshPlaybackState() {
        mainHandler.post(() -> {
            Track current = getSiestaApp().getCurrentTrack();
            PlaybackState state = getPlayerState();
            updateNotification(state, current);
            // When paused or stopped, the service leaves the foreground but keeps the notification.
            // Clearing the flag makes the next playing update call startForeground again.
            if (state != PlaybackState.PLAYING) {
                stopForeground(false);
                foregroundStarted = false;
            }
            if (current != null) {
                // The session gets only the state and the allowed actions, with position unknown.
                // The playback position reaches the app only through onProgress.
                android.media.session.PlaybackState playbackState = new android.media.session.PlaybackState.Builder()
                        .setActions(computeActions(state))
                        .setState(state.stateCode, android.media.session.PlaybackState.PLAYBACK_POSITION_UNKNOWN, 0.0f)
                        .build();
                mediaSession.setPlaybackState(playbackState);
            } else {
                // With no current track the session metadata is cleared, and its last playback
                // state is left in place.
                mediaSession.setMetadata(null);
            }
            if (SiestaService.this.listener != null) {
                SiestaService.this.listener.updateControlPanel();
            }
        });
    }
}
