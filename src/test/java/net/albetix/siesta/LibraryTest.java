/*
 * Robolectric tests of the library pages, driven through the Screen helper over a temporary music
 * folder. Music.write puts one.mp3 and two.mp3 in a/ and three.mp3 in a/sub/. The tests check the
 * tracks list's order and row colours, pull-to-refresh, the sort menu and its persistence over
 * Screen.restart, folder navigation and its persistence, which track a context menu edits, and
 * FileEntry child ordering.
 */
package net.albetix.siesta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.graphics.drawable.ColorDrawable;
import android.provider.MediaStore;
import android.view.Menu;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import net.albetix.siesta.playlist.model.Track;
import net.albetix.siesta.setting.SortOrder;
import net.albetix.siesta.stubs.Host;
import net.albetix.siesta.ui.library.folders.FolderFragment;
import net.albetix.siesta.ui.track.TracksFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File music;
    private Screen screen;

    @Before
    public void setUp() throws Exception {
        music = tmp.newFolder("music");
        // Modification times of 300, 200 and 100 s give the newest-first order one, three, two;
        // two.mp3 has no title, so it shows its file name and <unknown>.
        Music.write(new File(music, "a"), "one.mp3", "Alpha Song", "Zed", 2000, 300);
        Music.write(new File(music, "a"), "two.mp3", null, null, 2000, 100);
        Music.write(new File(music, "a/sub"), "three.mp3", "Beta", "Abe", 2000, 200);
        screen = new Screen(music);
    }

    /**
     * Builds an expected row as title | artist | absolute path, the form Screen.rows returns for
     * track rows.
     */
    private String row(String title, String artist, String path) {
        return title + " | " + artist + " | " + new File(music, path).getAbsolutePath();
    }

    @Test
    public void tracksTabListsEveryTrackNewestFirstInTheTwoThemeColours() {
        TracksFragment tracks = screen.page(TracksFragment.class);
        assertEquals(Arrays.asList(row("Alpha Song", "Zed", "a/one.mp3"), row("Beta", "Abe", "a/sub/three.mp3"),
                row("two", "<unknown>", "a/two.mp3")), screen.rows(tracks));
        // Backgrounds alternate by position, starting with white at row 0.
        assertEquals(0xFFFFFFFF, ((ColorDrawable) screen.row(tracks, 0).getBackground()).getColor());
        assertEquals(0xFFE8EEF3, ((ColorDrawable) screen.row(tracks, 1).getBackground()).getColor());
        assertEquals(0xFFFFFFFF, ((ColorDrawable) screen.row(tracks, 2).getBackground()).getColor());
    }

    @Test
    public void pullToRefreshReloadsTheMediaStore() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, "Renamed");
        // The title is changed straight in the content resolver, not through the page.
        screen.app().getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values,
                "title = ?", new String[]{"Beta"});
        TracksFragment tracks = screen.page(TracksFragment.class);
        // The listener is read from SwipeRefreshLayout's private mListener field and called
        // directly, so the page's refresh handler runs without a swipe gesture.
        SwipeRefreshLayout refresher = tracks.getView().findViewById(R.id.refresher);

        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresher, "mListener")).onRefresh();

        // The renamed track keeps row 1 because the default order goes by modification time.
        assertEquals(row("Renamed", "Abe", "a/sub/three.mp3"), screen.rows(tracks).get(1));
    }

    @Test
    public void sortOrderIsCheckedAppliedAndKeptAcrossARestart() {
        screen.menu(R.id.menu_sort_artist);
        // Sorting by artist puts the untagged track first.
        assertEquals(row("two", "<unknown>", "a/two.mp3"), screen.rows(screen.page(TracksFragment.class)).get(0));

        screen.menu(R.id.menu_sort_title);
        List<String> byTitle = Arrays.asList(row("Alpha Song", "Zed", "a/one.mp3"), row("Beta", "Abe", "a/sub/three.mp3"),
                row("two", "<unknown>", "a/two.mp3"));
        assertEquals(byTitle, screen.rows(screen.page(TracksFragment.class)));
        // The menu is rebuilt and idled so the checked items reflect the stored order and not only
        // the last click.
        screen.activity.invalidateOptionsMenu();
        Host.idle();
        Menu menu = ((Toolbar) screen.activity.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.menu_sort_title).isChecked());
        assertFalse(menu.findItem(R.id.menu_sort_artist).isChecked());

        // After Screen.restart the title order has to come back from the app's stored setting.
        screen.restart();
        assertEquals(SortOrder.TITLE, screen.app().getSortOrder());
        assertEquals(byTitle, screen.rows(screen.page(TracksFragment.class)));
    }

    @Test
    public void foldersTabWalksTheTreeAndKeepsTheFolderAcrossARestart() {
        screen.tab(2);
        FolderFragment folders = screen.page(FolderFragment.class);
        // Tab 2 is the folders page; row 0 is the up entry, shown as ... at the start.
        assertEquals("...", screen.rows(folders).get(0));
        screen.openFolder(folders, music);
        // Inside the music folder, row 1 is a/. Its listing holds the header, its two tracks and
        // then sub.
        screen.tap(folders, 1, R.id.file_container);
        // tracks first, in the media store's order, then folders by name
        assertEquals(Arrays.asList(".../a", "Alpha Song | Zed", "two | <unknown>", "sub"), screen.rows(folders));

        screen.tap(folders, 2, R.id.file_container);
        assertEquals("two", screen.app().getCurrentTrack().getTitle());
        // Playing from a folder queues only that folder's two tracks, not the one in a/sub.
        assertEquals(2, screen.app().getServicePlayList().getTracks().size());

        screen.tap(folders, 3, R.id.file_container);
        assertEquals(Arrays.asList(".../sub", "Beta | Abe"), screen.rows(folders));
        // Row 0 of sub (.../sub) goes back up to a.
        screen.tap(folders, 0, R.id.file_container);
        assertEquals(".../a", screen.rows(folders).get(0));

        // After a restart, the folders page reopens at a.
        screen.restart();
        screen.tab(2);
        assertEquals(Arrays.asList(".../a", "Alpha Song | Zed", "two | <unknown>", "sub"),
                screen.rows(screen.page(FolderFragment.class)));
    }

    @Test
    public void trackMenuActsOnTheTrackOfThePageThatShowedIt() {
        // A menu is opened on the tracks page first, so the later edit must use the folder row's
        // track (two), not Alpha Song from that earlier menu.
        screen.contextMenu(screen.page(TracksFragment.class), 0, R.id.track_container, 0);
        screen.tab(2);
        FolderFragment folders = screen.page(FolderFragment.class);
        screen.openFolder(folders, new File(music, "a"));

        screen.contextMenu(folders, 2, R.id.file_container, R.id.menu_edit);

        EditText title = screen.dialog().findViewById(R.id.input_title);
        assertEquals("two", title.getText().toString());
    }

    @Test
    public void fileEntryChildrenSortTracksInTheirOrderThenFoldersByName() {
        FileEntry dir = new FileEntry(new File("/m"), null);
        FileEntry zFolder = new FileEntry(new File("/m/z"), null);
        FileEntry aFolder = new FileEntry(new File("/m/a"), null);
        Track second = new Track();
        second.setId(2);
        Track first = new Track();
        first.setId(1);
        FileEntry secondTrack = new FileEntry(new File("/m/b.mp3"), second);
        FileEntry firstTrack = new FileEntry(new File("/m/y.mp3"), first);
        // Children are added out of order and aFolder twice.
        for (FileEntry child : Arrays.asList(zFolder, secondTrack, aFolder, firstTrack, aFolder)) dir.addChild(child);

        // The duplicate appears once. Tracks keep their insertion order rather than id or
        // file-name order (b.mp3 with id 2 before y.mp3 with id 1), and folders follow, sorted by
        // name: a, z.
        assertEquals(Arrays.asList(secondTrack, firstTrack, aFolder, zFolder), dir.getChildren());
    }
}
