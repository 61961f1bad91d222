/*
 * Robolectric tests of play lists through the UI, over the three tracks of Music.threeTracks,
 * whose ids setUp takes in listing order. create opens the create dialog from the menu, types a
 * name and confirms. list sets that list's tracks directly through the app and returns the stored
 * PlayList. playLists switches to tab 1. The tests cover name checks and duplicates, opening a
 * list and going back, the options popup, adding from the tracks page, removing and dragging
 * inside a list, and persistence across a restart.
 */
package net.albetix.siesta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.albetix.siesta.playlist.model.PlayList;
import net.albetix.siesta.stubs.Host;
import net.albetix.siesta.ui.playlist.PlayListFragment;
import net.albetix.siesta.ui.playlist.TrackEditAdapter;
import net.albetix.siesta.ui.track.TracksFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayListTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Screen screen;
    private List<Long> ids;

    @Before
    public void setUp() throws Exception {
        File music = Music.threeTracks(tmp.newFolder("music"));
        screen = new Screen(music);
        // The ids are those of First, Second and Third in that order, so ids.get(2) is Third.
        ids = screen.app().listTrackIds(false);
    }

    private void create(String name) {
        screen.menu(R.id.menu_create_play_list);
        ((EditText) screen.dialog().findViewById(R.id.input_text)).setText(name);
        screen.ok();
    }

    private PlayList list(String name, Long... tracks) {
        create(name);
        // Only the name goes through the dialog; tracks are set through the app, and adding
        // through the UI is tested separately.
        screen.app().setPlayListTracks(name, tracks);
        return screen.app().getPlayList(name);
    }

    private PlayListFragment playLists() {
        screen.tab(1);
        return screen.page(PlayListFragment.class);
    }

    private String created(PlayList list) {
        // Formats the date with the same pattern, default locale and time zone that the row is
        // expected to use, so the expected text does not depend on when the test runs.
        return new SimpleDateFormat("'Created' yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(list.getCreatedAt()));
    }

    @Test
    public void createRefusesABlankNameThenAddsANewOneOnce() {
        screen.menu(R.id.menu_create_play_list);
        ((EditText) screen.dialog().findViewById(R.id.input_text)).setText("   ");
        // A name of spaces only keeps the dialog open with an error on its wrapper.
        screen.ok();
        assertTrue(screen.dialog().isShowing());
        assertEquals("Enter a name", ((TextInputLayout) screen.dialog().findViewById(R.id.wrapper_text)).getError().toString());
        ((EditText) screen.dialog().findViewById(R.id.input_text)).setText(" Road trip ");
        // The name is trimmed, so " Road trip " is stored and shown as Road trip.
        screen.ok();
        assertEquals("Play list Road trip created", ShadowToast.getTextOfLatestToast());
        assertEquals("Road trip", screen.rows(playLists()).get(0).split(" \\| ")[0]);

        // A second create with the same name is refused with a toast and leaves one list.
        create("Road trip");

        assertEquals("Play list Road trip already exists", ShadowToast.getTextOfLatestToast());
        assertEquals(1, screen.app().getPlayLists().size());
    }

    @Test
    public void openingAListShowsItsTracksUnderItsNameAndBackReturns() {
        PlayList road = list("Road", ids.get(2), ids.get(0));
        PlayListFragment page = playLists();
        // Screen.rows joins the row's name, its creation line and the options label.
        assertEquals(Collections.singletonList("Road | " + created(road) + " | Options"), screen.rows(page));
        Toolbar toolbar = screen.activity.findViewById(R.id.toolbar);

        // Tapping the row lists its tracks in the stored order, Third then First, and puts the
        // list name in the toolbar.
        screen.tap(page, 0, R.id.entry_container);

        assertEquals(Arrays.asList("Third | C | Drag", "First | A | Drag"), screen.rows(page));
        assertEquals("Road", toolbar.getTitle().toString());
        // Back returns to the list of lists and restores the app title.
        screen.activity.onBackPressed();
        Host.idle();
        assertEquals(1, screen.rows(page).size());
        assertEquals("Siesta", toolbar.getTitle().toString());
    }

    @Test
    public void optionsPlayRefusesAnEmptyListAndPlaysAFullOne() {
        list("Empty");
        PlayListFragment page = playLists();
        screen.tap(page, 0, R.id.icon_options);
        screen.popup("Play");
        // A list with no tracks is refused with a toast instead of starting playback.
        assertEquals("The play list is empty", ShadowToast.getTextOfLatestToast());

        list("Full", ids.get(1), ids.get(2));
        // The order of the two rows is not assumed, so the Full row's position is looked up first.
        screen.tap(page, screen.rows(page).get(0).startsWith("Full") ? 0 : 1, R.id.icon_options);
        screen.popup("Play");
        assertEquals("Second", screen.app().getCurrentTrack().getTitle());
        // Playing a list queues exactly its tracks and starts at its first one, Second.
        assertEquals(Arrays.asList(ids.get(1), ids.get(2)), screen.app().getServicePlayList().getTracks());
    }

    @Test
    public void renameKeepsTheListUsableUnderItsNewName() {
        list("Old", ids.get(0));
        PlayListFragment page = playLists();
        screen.tap(page, 0, R.id.icon_options);
        screen.popup("Rename");
        EditText input = screen.dialog().findViewById(R.id.input_text);
        // The rename dialog opens with the current name filled in.
        assertEquals("Old", input.getText().toString());
        input.setText("New");
        screen.ok();

        // The tracks move to the new name and the old name returns null.
        assertNull(screen.app().getPlayList("Old"));
        assertEquals(Collections.singletonList(ids.get(0)), screen.app().getPlayList("New").getTracks());
        screen.tap(page, 0, R.id.icon_options);
        // Delete asks for confirmation, given here by ok.
        screen.popup("Delete");
        screen.ok();
        assertTrue(screen.app().getPlayLists().isEmpty());
        assertTrue(screen.rows(page).isEmpty());

        // A fresh pair of lists checks that renaming onto an existing name is refused and each
        // list keeps its own track.
        list("Other", ids.get(1));
        list("New", ids.get(0));
        screen.tap(page, screen.rows(page).get(0).startsWith("New") ? 0 : 1, R.id.icon_options);
        screen.popup("Rename");
        ((EditText) screen.dialog().findViewById(R.id.input_text)).setText("Other");
        screen.ok();
        assertEquals("Play list Other already exists", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList(ids.get(1)), screen.app().getPlayList("Other").getTracks());
        assertEquals(Collections.singletonList(ids.get(0)), screen.app().getPlayList("New").getTracks());
    }

    @Test
    public void addingATrackPicksTheListOnceAndNeedsAList() {
        TracksFragment tracks = screen.page(TracksFragment.class);
        screen.contextMenu(tracks, 1, R.id.track_container, R.id.menu_add_to_play_list);
        // With no list yet, adding shows a toast instead of the picker.
        assertEquals("There is no play list yet", ShadowToast.getTextOfLatestToast());

        list("Mix", ids.get(0));
        screen.contextMenu(tracks, 1, R.id.track_container, R.id.menu_add_to_play_list);
        screen.pick(0);
        screen.contextMenu(tracks, 1, R.id.track_container, R.id.menu_add_to_play_list);
        // The second add of Second is ignored, so Mix holds First and Second once each.
        screen.pick(0);

        assertEquals(Arrays.asList(ids.get(0), ids.get(1)), screen.app().getPlayList("Mix").getTracks());
    }

    @Test
    public void removeDragAndTapWorkOnTheTracksOfAList() {
        list("Mix", ids.get(0), ids.get(1), ids.get(2));
        PlayListFragment page = playLists();
        screen.tap(page, 0, R.id.entry_container);

        // Row 1, Second, is removed after confirmation, leaving First and Third.
        screen.contextMenu(page, 1, R.id.track_container, R.id.menu_remove_from_play_list);
        screen.ok();
        assertEquals(Arrays.asList("First | A | Drag", "Third | C | Drag"), screen.rows(page));

        RecyclerView recycler = screen.list(page);
        TrackEditAdapter adapter = (TrackEditAdapter) recycler.getAdapter();
        long now = SystemClock.uptimeMillis();
        // ACTION_DOWN on the drag handle starts the drag. onMove then moves row 1 (Third) above
        // row 0, and once clearView returns the stored order is Third, First.
        screen.row(page, 1).findViewById(R.id.icon_drag)
                .dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        RecyclerView.ViewHolder dragged = recycler.findViewHolderForAdapterPosition(1);
        adapter.getTouchCallback().onMove(recycler, dragged, recycler.findViewHolderForAdapterPosition(0));
        adapter.getTouchCallback().clearView(recycler, dragged);
        assertEquals(Arrays.asList(ids.get(2), ids.get(0)), screen.app().getPlayList("Mix").getTracks());

        // Tapping row 1, now First, plays it and queues the list in its new order.
        screen.tap(page, 1, R.id.track_container);
        assertEquals("First", screen.app().getCurrentTrack().getTitle());
        assertEquals(Arrays.asList(ids.get(2), ids.get(0)), screen.app().getServicePlayList().getTracks());
    }

    @Test
    public void playListsAndThePlayingListAreKeptAcrossARestart() {
        PlayList road = list("Road", ids.get(2), ids.get(0));
        list("Empty");
        // Row 1 of the tracks page plays Second and queues all three tracks.
        screen.tap(screen.page(TracksFragment.class), 1, R.id.track_container);

        screen.restart();

        assertEquals(Arrays.asList(ids.get(2), ids.get(0)), screen.app().getPlayList("Road").getTracks());
        // The creation time is restored as stored, not reset when the app restarts.
        assertEquals(road.getCreatedAt(), screen.app().getPlayList("Road").getCreatedAt());
        assertTrue(screen.app().getPlayList("Empty").getTracks().isEmpty());
        assertEquals(ids, screen.app().getServicePlayList().getTracks());
        assertEquals("Second", screen.app().getCurrentTrack().getTitle());
    }
}
