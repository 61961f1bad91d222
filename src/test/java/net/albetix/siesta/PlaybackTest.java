/*
 * Robolectric tests of playback through the activity's control bar, the foreground notification
 * and the media session. They use the three tracks of Music.threeTracks: First, Second and Third
 * by A, B and C, each taken as 2 s long. Helpers read state from the service that Screen's host
 * holds. playing returns the bar's title only while the bar is visible. playButton returns the
 * resource the button's drawable came from. notificationView inflates the last foreground
 * notification. After each action the tests run Host.idle or advance the main looper so queued
 * work is done before asserting.
 */
package net.albetix.siesta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.albetix.siesta.playlist.model.PlayList;
import net.albetix.siesta.service.SiestaService;
import net.albetix.siesta.setting.RepeatMode;
import net.albetix.siesta.stubs.Host;
import net.albetix.siesta.stubs.ShadowSession;
import net.albetix.siesta.ui.track.TracksFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File music;
    private Screen screen;
    private TracksFragment tracks;

    @Before
    public void setUp() throws Exception {
        music = tmp.newFolder("music");
        Music.threeTracks(music);
        screen = new Screen(music);
        tracks = screen.page(TracksFragment.class);
    }

    private SiestaService service() {
        return screen.host.service.get();
    }

    private MediaSession session() {
        // The session is read from the service's private mediaSession field.
        return ReflectionHelpers.getField(service(), "mediaSession");
    }

    private String playing() {
        TextView title = screen.activity.findViewById(R.id.text_playing_title);
        // Null means the control bar is hidden.
        return screen.activity.findViewById(R.id.control_view).getVisibility() == View.VISIBLE ? title.getText().toString() : null;
    }

    private int playButton() {
        ImageView button = screen.activity.findViewById(R.id.button_play_control);
        // For example R.drawable.ic_pause while playing and R.drawable.ic_play_arrow while paused
        // or stopped.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    private View notificationView() {
        Notification notification = shadowOf(service()).getLastForegroundNotification();
        // Applying the notification's RemoteViews to a fresh FrameLayout gives ordinary views that
        // can be searched and clicked.
        return notification.contentView.apply(screen.app(), new FrameLayout(screen.app()));
    }

    @Test
    public void tappingATrackPlaysTheListFromItInTheForeground() {
        // Second has a track on each side, so the session offers both skips.
        screen.tap(tracks, 1, R.id.track_container);

        assertEquals("Second", playing());
        assertEquals("B", ((TextView) screen.activity.findViewById(R.id.text_playing_artist)).getText().toString());
        assertEquals(R.drawable.ic_pause, playButton());
        View notification = notificationView();
        assertEquals("Second", ((TextView) notification.findViewById(R.id.text_playing_title)).getText().toString());
        assertEquals("B", ((TextView) notification.findViewById(R.id.text_playing_artist)).getText().toString());
        assertFalse(shadowOf(service()).isForegroundStopped());
        MediaMetadata metadata = ((ShadowSession) Shadow.extract(session())).getMetadata();
        assertEquals("Second", metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals("B", metadata.getString(MediaMetadata.METADATA_KEY_ARTIST));
        PlaybackState state = ReflectionHelpers.getField(session(), "mPlaybackState");
        assertEquals(PlaybackState.STATE_PLAYING, state.getState());
        // The session's state is read from its private mPlaybackState field.
        assertEquals(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_SKIP_TO_PREVIOUS
                | PlaybackState.ACTION_SKIP_TO_NEXT, state.getActions());
    }

    @Test
    public void mediaSessionOffersNoSkipPastTheEndsOfTheList() {
        // On the first track no skip-previous is offered.
        screen.tap(tracks, 0, R.id.track_container);
        PlaybackState state = ReflectionHelpers.getField(session(), "mPlaybackState");
        assertEquals(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT, state.getActions());

        screen.activity.findViewById(R.id.button_play_control).performClick();
        Host.idle();
        // After a pause, two skips reach Third, where no skip-next is offered.
        screen.activity.findViewById(R.id.button_next_track).performClick();
        screen.activity.findViewById(R.id.button_next_track).performClick();
        Host.idle();
        state = ReflectionHelpers.getField(session(), "mPlaybackState");
        assertEquals(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_SKIP_TO_PREVIOUS, state.getActions());
    }

    @Test
    public void progressFollowsThePlayerAndPauseKeepsItAcrossARestart() throws Exception {
        screen.tap(tracks, 1, R.id.track_container);
        // The looper is advanced for the progress updates and the thread sleeps so the player's
        // position moves as well; about 1 s of a 2 s track reads as 50, within 5.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Thread.sleep(1200);
        Host.idle();
        ProgressBar progress = screen.activity.findViewById(R.id.track_progress_bar);
        assertEquals(50, progress.getProgress(), 5);

        // A click pauses, and the next click resumes.
        screen.activity.findViewById(R.id.button_play_control).performClick();
        Host.idle();
        assertEquals(R.drawable.ic_play_arrow, playButton());
        assertEquals(PlaybackState.STATE_PAUSED, ((PlaybackState) ReflectionHelpers.getField(session(), "mPlaybackState")).getState());
        screen.activity.findViewById(R.id.button_play_control).performClick();
        Host.idle();
        assertEquals(R.drawable.ic_pause, playButton());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Thread.sleep(1200);
        Host.idle();
        // 75 is 1.5 s of the 2 s track, the second half-second added after the resume.
        assertEquals(75, progress.getProgress(), 5);
        // Paused before the restart: afterwards Second is still shown, and resuming continues near
        // 1500 ms with the three-track queue restored.
        screen.activity.findViewById(R.id.button_play_control).performClick();
        Host.idle();

        screen.restart();
        assertEquals("Second", playing());
        screen.activity.findViewById(R.id.button_play_control).performClick();
        Host.idle();
        assertEquals(R.drawable.ic_pause, playButton());
        MediaPlayer player = ReflectionHelpers.getField(service(), "mediaPlayer");
        assertEquals(1500, player.getCurrentPosition(), 100);
        assertEquals(3, screen.app().getServicePlayList().getTracks().size());
    }

    @Test
    public void repeatOffStopsPastTheEndAndATrackThatEndsStartsTheNext() {
        screen.tap(tracks, 1, R.id.track_container);
        // 2.5 s of looper time lets Second end, so Third starts without a click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("Third", playing());

        // With repeat off, next from the last track stops playback, hides the bar and leaves the
        // foreground.
        screen.activity.findViewById(R.id.button_next_track).performClick();
        Host.idle();

        assertNull(playing());
        assertTrue(shadowOf(service()).isForegroundStopped());
        assertEquals(net.albetix.siesta.service.PlaybackState.STOPPED, service().getPlayerState());
    }

    @Test
    public void repeatListWrapsAndRepeatSingleStays() {
        screen.app().setRepeatMode(RepeatMode.REPEAT_LIST);
        screen.tap(tracks, 0, R.id.track_container);
        // Under REPEAT_LIST, previous from First wraps to Third.
        screen.activity.findViewById(R.id.button_previous_track).performClick();
        Host.idle();
        assertEquals("Third", playing());

        screen.app().setRepeatMode(RepeatMode.REPEAT_SINGLE);
        // Under REPEAT_SINGLE, next stays on Third and keeps playing.
        screen.activity.findViewById(R.id.button_next_track).performClick();
        Host.idle();
        assertEquals("Third", playing());
        assertEquals(R.drawable.ic_pause, playButton());
    }

    @Test
    public void nextAndPreviousIndexFollowTheRepeatMode() {
        PlayList list = new PlayList();
        list.setTracks(new Long[]{7L, 8L, 9L});
        // With three tracks, next from 2 is -1 with repeat off, 2 under single and 0 under list;
        // previous from 0 is -1 with repeat off and 2 under list.
        assertEquals(-1, list.nextTrackIndex(2, RepeatMode.REPEAT_OFF));
        assertEquals(-1, list.previousTrackIndex(0, RepeatMode.REPEAT_OFF));
        assertEquals(1, list.nextTrackIndex(0, RepeatMode.REPEAT_OFF));
        assertEquals(2, list.nextTrackIndex(2, RepeatMode.REPEAT_SINGLE));
        assertEquals(0, list.nextTrackIndex(2, RepeatMode.REPEAT_LIST));
        assertEquals(2, list.previousTrackIndex(0, RepeatMode.REPEAT_LIST));
        // A start of -1 and an empty list both give -1, even under REPEAT_LIST and REPEAT_SINGLE.
        assertEquals(-1, list.nextTrackIndex(-1, RepeatMode.REPEAT_LIST));
        assertEquals(-1, new PlayList().nextTrackIndex(0, RepeatMode.REPEAT_SINGLE));
    }

    @Test
    public void repeatDialogChecksTheModeAndKeepsThePickedOne() {
        screen.menu(R.id.menu_repeat);
        // The radio buttons are found by walking the dialog's view tree instead of by id.
        List<RadioButton> buttons = radioButtons(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<>());
        assertEquals(3, buttons.size());
        assertTrue(buttons.get(0).isChecked());
        assertEquals("Repeat list", buttons.get(2).getText().toString());

        buttons.get(2).performClick();
        Host.idle();

        assertEquals("Repeat list", ShadowToast.getTextOfLatestToast());
        assertEquals(RepeatMode.REPEAT_LIST, screen.app().getRepeatMode());
        // After reopening, the buttons gathered from the first opening are checked again.
        screen.menu(R.id.menu_repeat);
        assertTrue(buttons.get(2).isChecked());
        assertFalse(buttons.get(0).isChecked());
    }

    /**
     * A depth-first walk adds each RadioButton to out in child order and returns out.
     */
    private static List<RadioButton> radioButtons(View view, List<RadioButton> out) {
        if (view instanceof RadioButton) {
            out.add((RadioButton) view);
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                radioButtons(((android.view.ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    @Test
    public void notificationAndMediaButtonsControlPlayback() {
        screen.tap(tracks, 0, R.id.track_container);

        // A notification click sends a start request, which deliverServiceStarts passes to the
        // service before the assertion.
        notificationView().findViewById(R.id.button_next_track).performClick();
        screen.host.deliverServiceStarts();
        assertEquals("Second", playing());
        notificationView().findViewById(R.id.button_play_control).performClick();
        screen.host.deliverServiceStarts();
        assertEquals(R.drawable.ic_play_arrow, playButton());

        // The session callback is called by name through Host.mediaButton, the way a media button
        // would trigger it.
        Host.mediaButton(session(), "onPlay");
        Host.idle();
        assertEquals(R.drawable.ic_pause, playButton());
        Host.mediaButton(session(), "onPrevious");
        Host.idle();
        assertEquals("First", playing());

        // Stop shows the play icon, sets STATE_STOPPED and leaves the foreground, while the
        // notification keeps the last title.
        Host.mediaButton(session(), "onStop");
        Host.idle();
        assertEquals(R.drawable.ic_play_arrow, playButton());
        assertEquals(PlaybackState.STATE_STOPPED, ((PlaybackState) ReflectionHelpers.getField(session(), "mPlaybackState")).getState());
        assertTrue(shadowOf(service()).isForegroundStopped());
        assertEquals("First", ((TextView) notificationView().findViewById(R.id.text_playing_title)).getText().toString());
    }

    @Test
    public void destroyingTheServiceReleasesThePlayerAndDropsWhatIsStillQueued() {
        screen.tap(tracks, 0, R.id.track_container);
        // The skip is queued but the service is destroyed before idling, so it is dropped: the
        // player stops and First stays current.
        service().skipNext();
        screen.host.service.destroy();
        Host.idle();

        assertEquals(net.albetix.siesta.service.PlaybackState.STOPPED, service().getPlayerState());
        assertEquals("First", screen.app().getCurrentTrack().getTitle());
    }

    @Test
    public void anUnplayableTrackIsReportedAndSkipped() {
        // With 2.mp3 gone, Second fails; a toast reports it and playback moves on to Third.
        new File(music, "2.mp3").delete();
        screen.tap(tracks, 1, R.id.track_container);

        assertTrue(ShadowToast.shownToastCount() > 0);
        assertEquals("Third", playing());
        assertEquals(R.drawable.ic_pause, playButton());
    }

    @Test
    public void anUnplayableTrackUnderRepeatSingleStopsInsteadOfRetrying() {
        new File(music, "2.mp3").delete();
        // Under REPEAT_SINGLE the failed track is not retried: one toast, Second stays shown and
        // the button shows play.
        screen.app().setRepeatMode(RepeatMode.REPEAT_SINGLE);
        screen.tap(tracks, 1, R.id.track_container);

        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Second", playing());
        assertEquals(R.drawable.ic_play_arrow, playButton());
    }

    @Test
    public void aListOfUnplayableTracksUnderRepeatListStopsAfterOneRound() {
        for (String name : new String[]{"1.mp3", "2.mp3", "3.mp3"}) new File(music, name).delete();
        screen.app().setRepeatMode(RepeatMode.REPEAT_LIST);
        // Starting at Second with all files gone, Second, Third and then First (after the wrap)
        // each fail once, giving three toasts; playback then stops with First shown instead of
        // going round again.
        screen.row(tracks, 1).findViewById(R.id.track_container).performClick();

        assertTrue(Screen.settles());
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals("First", playing());
        assertEquals(net.albetix.siesta.service.PlaybackState.STOPPED, service().getPlayerState());
    }
}
