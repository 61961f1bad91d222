/*
 * Maps each stored preference to a short key string returned by getKey. Changing a code means
 * values saved under the old key are no longer found.
 */
package net.albetix.siesta;

public enum PrefKey {
    SERVICE_PLAY_LIST("spl"), CUSTOM_PLAY_LISTS("cpl"),
    REPEAT_MODE("rm"), CURRENT_TRACK_INDEX("cti"), CURRENT_TRACK_PROGRESS("ctp"),
    QUERY_SORT("qs"), LAST_VIEWED_FOLDER("lvf");

    private final String code;

    PrefKey(String code) {
        this.code = code;
    }

    public String getKey() {
        return code;
    }
}
