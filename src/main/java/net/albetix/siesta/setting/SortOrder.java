/*
 * Lists the sort options for MediaStore audio queries, each pairing a column with a direction. The
 * Companion object supplies DATE, newest first, as the default.
 */
package net.albetix.siesta.setting;

import android.provider.MediaStore;

public enum SortOrder {
    DATE(MediaStore.Audio.Media.DATE_ADDED, "DESC"),
    ARTIST(MediaStore.Audio.Media.ARTIST, "ASC"),
    TITLE(MediaStore.Audio.Media.TITLE, "ASC");

    private final String column;
    private final String direction;

    SortOrder(String column, String direction) {
        this.column = column;
        this.direction = direction;
    }

    /**
     * Joins the column and direction with a space, so ARTIST yields the artist column followed by
     * " ASC", usable as a query sort order.
     */
    public String getOrderClause() {
        return column + " " + direction;
    }

    public static final class Companion {

        public SortOrder getDefault() {
            return DATE;
        }

        private Companion() {
        }
    }

    public static final Companion Companion = new Companion();
}
