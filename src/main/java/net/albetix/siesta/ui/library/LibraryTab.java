/*
 * Lists the library tabs in page order, each tied to its label string resource; the pager uses the
 * ordinal as the page position.
 */
package net.albetix.siesta.ui.library;

import net.albetix.siesta.R;

public enum LibraryTab {

    TRACKS(R.string.label_tab_tracks),
    PLAY_LISTS(R.string.label_tab_play_lists),
    FOLDERS(R.string.label_tab_folders);

    private final int labelResId;

    LibraryTab(int labelResId) {
        this.labelResId = labelResId;
    }

    public final int getLabelResId() {
        return labelResId;
    }

}
