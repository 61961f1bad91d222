/*
 * Drives the app's main activity from tests as a user would. It launches the activity through Host
 * with storage granted, then selects tabs, finds fragment pages, lays out and reads their
 * RecyclerView rows, and taps or long-presses row views. It also picks menu, popup and dialog
 * entries. Most actions end with Host.idle(), so the main looper's queued work runs before the
 * test checks anything. restart() replaces the activity field, so callers re-read screen.activity
 * instead of keeping an older reference.
 */
package net.albetix.siesta;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.albetix.siesta.stubs.Host;
import net.albetix.siesta.ui.SiestaMainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Drives the main screen as a user does: tabs, list rows, menus and dialogs. */
public final class Screen {
    /**
     * Holds the application and the service controller, and is kept across restart().
     */
    public final Host host;
    /**
     * Reassigned by restart(); a reference taken earlier still points at the finished activity.
     */
    public SiestaMainActivity activity;

    /**
     * Storage is granted before launch, because without the grant the main tabs stay hidden (see
     * StartTest).
     */
    public Screen(File music) {
        host = new Host(music).grantStorage();
        activity = host.launch().get();
    }

    public SiestaApp app() {
        return (SiestaApp) host.app;
    }

    /** The app and its service start again over the same preferences and media store. */
    public void restart() {
        activity.finish();
        app().onCreate();
        host.startService();
        activity = Robolectric.buildActivity(SiestaMainActivity.class).setup().get();
        Host.idle();
    }

    public void tab(int index) {
        ((TabLayout) activity.findViewById(R.id.main_tabs)).getTabAt(index).select();
        Host.idle();
    }

    /**
     * Returns the first fragment of the given type among the activity's fragment manager's
     * fragments, and throws AssertionError when there is none.
     */
    public <T extends Fragment> T page(Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    public RecyclerView list(Fragment page) {
        RecyclerView list = page.getView().findViewById(R.id.recycler);
        // Forcing an exact 480 by 4000 measure and layout makes the RecyclerView create view
        // holders for the rows that fit. A position beyond that height has no holder, so row() and
        // rows() throw NullPointerException for it.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    public View row(Fragment page, int position) {
        return list(page).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Each row's texts, joined with " | ". */
    public List<String> rows(Fragment page) {
        RecyclerView list = list(page);
        List<String> rows = new ArrayList<>();
        // Each entry holds the visible, non-empty TextView texts of one row in depth-first order,
        // for example "First | A | /…/1.mp3" for a track row.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            rows.add(String.join(" | ", Host.texts(list.findViewHolderForAdapterPosition(i).itemView, new ArrayList<>())));
        }
        return rows;
    }

    public void tap(Fragment page, int position, int viewId) {
        row(page, position).findViewById(viewId).performClick();
        Host.idle();
    }

    /** Taps the folder rows from the root down to the given folder. */
    public void openFolder(Fragment folders, File dir) {
        List<File> path = new ArrayList<>();
        // Collects the absolute folder and its ancestors, excluding the filesystem root, which has
        // no parent. They are stored root-first, so /t/x/music gives [/t, /t/x, /t/x/music].
        for (File f = dir.getAbsoluteFile(); f.getParentFile() != null; f = f.getParentFile()) path.add(0, f);
        // The rows are re-read after each tap because the listing changes. A row is found only
        // when its whole text equals the folder name; otherwise indexOf gives -1 and the tap
        // throws.
        for (File step : path) tap(folders, rows(folders).indexOf(step.getName()), R.id.file_container);
    }

    /** Long-press a row, then pick an item of the context menu that opens. */
    public void contextMenu(Fragment page, int position, int viewId, int itemId) {
        // The long click opens the row's context menu. The chosen item, carrying only its id, is
        // then handed to the activity directly as a context-menu selection.
        row(page, position).findViewById(viewId).performLongClick();
        activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(itemId));
        Host.idle();
    }

    public void menu(int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        Host.idle();
    }

    /** Picks the entry with the given title from the popup menu that is open. */
    public void popup(String title) {
        // Takes the first ListView found depth-first in the latest popup window's content.
        ListView list = (ListView) find(shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, list.getMeasuredHeight());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(list.getAdapter().getItem(i).toString())) {
                // Entries match on the adapter item's toString(). The click passes a freshly
                // created item view, with the position used as both the position and the id.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                Host.idle();
                return;
            }
        }
        throw new AssertionError("no entry " + title);
    }

    /** Picks an item of the list dialog that is open. */
    public void pick(int position) {
        ListView list = dialog().getListView();
        // Uses the list of the latest dialog, passing the position as both the position and the
        // id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Host.idle();
    }

    /**
     * Searches depth-first, checking the view itself first, and returns null when nothing matches.
     */
    public static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    public AlertDialog dialog() {
        // The latest dialog shown; the cast throws ClassCastException if that dialog is not an
        // AppCompat AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    public void ok() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    /** Runs the main looper's tasks, at most 2000 so that endless work fails instead of hanging; true once idle. */
    public static boolean settles() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Tasks that post further tasks use up the same budget of 2000, so the result is false if
        // work is still queued after that many.
        for (int task = 0; task < 2000 && !looper.isIdle(); task++) looper.runOneTask();
        return looper.isIdle();
    }
}
