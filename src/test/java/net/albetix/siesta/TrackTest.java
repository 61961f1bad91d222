/*
 * Tests editing and deleting tracks through row context menus on the Tracks and Folders pages,
 * plus the About menu entry. setUp writes three tracks into a fresh music folder, which Host's
 * media store indexes when it is created. A new Screen is then built, so no state carries between
 * tests. The results are checked in the rows shown, in toasts, on disk, in the media store read
 * back through the app, and in the playback state of the service.
 */
package net.albetix.siesta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.Arrays;

import net.albetix.siesta.service.PlaybackState;
import net.albetix.siesta.setting.RepeatMode;
import net.albetix.siesta.stubs.Host;
import net.albetix.siesta.ui.library.folders.FolderFragment;
import net.albetix.siesta.ui.track.TracksFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TrackTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File music;
    private Screen screen;
    private TracksFragment tracks;

    @Before
    public void setUp() throws Exception {
        // A named subfolder gives openFolder a path to walk down from the filesystem root.
        music = tmp.newFolder("music");
        Music.threeTracks(music);
        screen = new Screen(music);
        // This is the fragment of the first activity; after screen.restart() it is no longer the
        // shown page.
        tracks = screen.page(TracksFragment.class);
    }

    /**
     * Needs the track edit dialog to be the latest dialog. It fills both inputs and confirms with
     * the positive button.
     */
    private void edit(String artist, String title) {
        EditText artistInput = screen.dialog().findViewById(R.id.input_artist);
        EditText titleInput = screen.dialog().findViewById(R.id.input_title);
        artistInput.setText(artist);
        titleInput.setText(title);
        screen.ok();
    }

    @Test
    public void editWritesTheMediaStoreAndEveryListShowsIt() {
        // Row 1 is the second track, with artist B and title Second.
        screen.contextMenu(tracks, 1, R.id.track_container, R.id.menu_edit);
        assertEquals("B", ((EditText) screen.dialog().findViewById(R.id.input_artist)).getText().toString());
        assertEquals("Second", ((EditText) screen.dialog().findViewById(R.id.input_title)).getText().toString());

        edit("New Artist", "New Title");

        assertEquals("Done", ShadowToast.getTextOfLatestToast());
        // Only the title and artist parts of the row are compared; the path that follows is not
        // checked.
        assertTrue(screen.rows(tracks).get(1).startsWith("New Title | New Artist | "));
        screen.restart();
        // Read through the app after restart, so the title comes from the media store rather than
        // from the old list.
        assertEquals("New Title", screen.app().getTrack(screen.app().listTrackIds(false).get(1)).getTitle());
    }

    @Test
    public void editFromTheFoldersTabRefreshesTheFolderRows() {
        screen.tab(2);
        FolderFragment folders = screen.page(FolderFragment.class);
        screen.openFolder(folders, music);

        // Row 3 of the music folder's listing; folder rows show the title and the artist, but no
        // path.
        screen.contextMenu(folders, 3, R.id.file_container, R.id.menu_edit);
        edit("Z", "Changed");

        assertEquals("Changed | Z", screen.rows(folders).get(3));
    }

    @Test
    public void editShowsTheErrorWhenTheMediaStoreChangesNothing() {
        screen.contextMenu(tracks, 0, R.id.track_container, R.id.menu_edit);
        // Clearing the whole media store after the dialog opened means the update matches no row
        // and reports zero changes.
        screen.app().getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null);

        edit("X", "Y");

        assertEquals("The track could not be changed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteRemovesEntryAndFileAndMovesPlaybackOn() {
        // Tapping row 1 makes the second track the playing one, so deleting it moves playback to
        // the next track, checked below.
        screen.tap(tracks, 1, R.id.track_container);
        screen.contextMenu(tracks, 1, R.id.track_container, R.id.menu_delete);
        // The delete prompt shows the artist, an en dash, then the title.
        assertEquals("B – Second", ((TextView) screen.dialog().findViewById(android.R.id.message)).getText().toString());

        screen.ok();

        assertFalse(new File(music, "2.mp3").exists());
        assertEquals(2, screen.app().listTrackIds(true).size());
        assertEquals(Arrays.asList("First | A | " + new File(music, "1.mp3").getAbsolutePath(),
                "Third | C | " + new File(music, "3.mp3").getAbsolutePath()), screen.rows(tracks));
        assertEquals("Third", ((TextView) screen.activity.findViewById(R.id.text_playing_title)).getText().toString());

        // Under repeat single the playing track, once deleted, stops playback instead of being skipped to again.
        screen.app().setRepeatMode(RepeatMode.REPEAT_SINGLE);
        // After the first delete, row 1 is Third, the track now playing.
        screen.contextMenu(tracks, 1, R.id.track_container, R.id.menu_delete);
        // Clicked without Host.idle(), so Screen.settles() both runs the work that follows and
        // shows that it ends within its task limit.
        screen.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertTrue(Screen.settles());
        assertEquals(PlaybackState.STOPPED, screen.host.service.get().getPlayerState());
        assertEquals(View.GONE, screen.activity.findViewById(R.id.control_view).getVisibility());
    }

    @Test
    public void aboutOpensFromTheMenu() {
        screen.menu(R.id.menu_about);

        assertTrue(screen.dialog().isShowing());
        // Collects the visible texts of the whole dialog window and expects the About text among
        // them.
        assertTrue(Host.texts(screen.dialog().getWindow().getDecorView(), new java.util.ArrayList<>())
                .contains(screen.activity.getString(R.string.text_about)));
    }
}
