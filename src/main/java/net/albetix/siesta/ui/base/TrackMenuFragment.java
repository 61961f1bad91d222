/*
 * Shared menu handling for fragments that list tracks. The context menu on a track offers play,
 * add to play list, edit and delete, and each action is forwarded to the hosting PlaybackActivity
 * with the id from getTrackId. The options menu switches the library's sort order between artist,
 * title and date. onPrepareOptionsMenu ticks the item for the current order, and a sort change
 * calls refreshList so the subclass redraws. A negative track id means no track is targeted, so
 * context actions are ignored.
 */
package net.albetix.siesta.ui.base;

import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

import net.albetix.siesta.MusicLibrary;
import net.albetix.siesta.R;
import net.albetix.siesta.setting.SortOrder;
import kotlin.jvm.internal.Intrinsics;

public abstract class TrackMenuFragment extends BaseFragment {
    protected abstract long getTrackId();

    protected abstract List<Long> getSelectedTracks();

    /**
     * Does nothing while the fragment is detached, so a sort choice made then is dropped.
     */
    private void setSortOrder(SortOrder sortOrder) {
        MusicLibrary musicLibrary = getSiesta();
        if (musicLibrary != null) {
            musicLibrary.setSortOrder(sortOrder);
        }
    }

    /**
     * Falls back to SortOrder's default both when no library is reachable and when the library
     * returns null. The switch in onPrepareOptionsMenu is therefore never handed a null from the
     * library.
     */
    private SortOrder getSortOrder() {
        MusicLibrary musicLibrary = getSiesta();
        if (musicLibrary != null) {
            SortOrder sortOrder = musicLibrary.getSortOrder();
            if (sortOrder != null) {
                return sortOrder;
            }
        }
        return SortOrder.Companion.getDefault();
    }

    /**
     * Returns true only when a track is targeted (id 0 or more), this page's menu is visible and
     * the item is one of the four track actions. Otherwise it returns false and leaves the item
     * for another handler. For example, if getTrackId() returns -1, the method returns false
     * without looking at the item. A detached fragment still returns true for a known item, even
     * though nothing runs.
     */
    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        Intrinsics.checkParameterIsNotNull(item, "item");
        long trackId = getTrackId();
        boolean hasSelected = true;
        // FragmentActivity offers the item to every page: only the page on screen showed the menu
        if (trackId < 0 || !isMenuVisible()) {
            hasSelected = false;
        }
        if (hasSelected) {
            switch (item.getItemId()) {
                case R.id.menu_play:
                    PlaybackActivity playActivity = getPlaybackActivity();
                    if (playActivity != null) {
                        // Hands over the selection from getSelectedTracks together with the chosen
                        // track id.
                        playActivity.playFromPlayList(getSelectedTracks(), trackId);
                    }
                    break;
                case R.id.menu_add_to_play_list:
                    PlaybackActivity addActivity = getPlaybackActivity();
                    if (addActivity != null) {
                        addActivity.addToPlayList(trackId);
                    }
                    break;
                case R.id.menu_edit:
                    PlaybackActivity editActivity = getPlaybackActivity();
                    if (editActivity != null) {
                        editActivity.editTrack(trackId);
                    }
                    break;
                case R.id.menu_delete:
                    PlaybackActivity deleteActivity = getPlaybackActivity();
                    if (deleteActivity != null) {
                        deleteActivity.deleteTrack(trackId);
                    }
                    break;
                default:
                    hasSelected = false;
                    break;
            }
        }
        return hasSelected;
    }

    /**
     * Runs before the options menu is shown. Only the item matching the current order is checked,
     * and an item absent from the inflated menu is skipped.
     */
    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        Intrinsics.checkParameterIsNotNull(menu, "menu");
        MenuItem item;
        switch (getSortOrder()) {
            case ARTIST:
                item = menu.findItem(R.id.menu_sort_artist);
                if (item != null) {
                    item.setChecked(true);
                }
                break;
            case TITLE:
                item = menu.findItem(R.id.menu_sort_title);
                if (item != null) {
                    item.setChecked(true);
                }
                break;
            case DATE:
                item = menu.findItem(R.id.menu_sort_date);
                if (item != null) {
                    item.setChecked(true);
                }
                break;
        }
    }

    /**
     * For the three sort items, this checks the chosen item, stores the new order and then reloads
     * the list, in that order so the reload sees the new order. Any other item returns false for
     * other handlers.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        Intrinsics.checkParameterIsNotNull(item, "item");
        boolean hasChecked = true;
        switch (item.getItemId()) {
            case R.id.menu_sort_artist:
                item.setChecked(true);
                setSortOrder(SortOrder.ARTIST);
                break;
            case R.id.menu_sort_title:
                item.setChecked(true);
                setSortOrder(SortOrder.TITLE);
                break;
            case R.id.menu_sort_date:
                item.setChecked(true);
                setSortOrder(SortOrder.DATE);
                break;
            default:
                hasChecked = false;
                break;
        }
        if (hasChecked) {
            refreshList();
        }
        return hasChecked;
    }

    /**
     * Inflates the shared track context menu through the activity's inflater. With no activity
     * attached, the menu stays empty.
     */
    @Override
    public void onCreateContextMenu(@NonNull ContextMenu menu, @NonNull View view,
                                    @Nullable ContextMenu.ContextMenuInfo menuInfo) {
        Intrinsics.checkParameterIsNotNull(menu, "menu");
        Intrinsics.checkParameterIsNotNull(view, "view");
        AppCompatActivity activity = getPlaybackActivity();
        if (activity != null) {
            MenuInflater menuInflater = activity.getMenuInflater();
            if (menuInflater != null) {
                menuInflater.inflate(R.menu.navigation_context_menu, menu);
            }
        }
    }
}
