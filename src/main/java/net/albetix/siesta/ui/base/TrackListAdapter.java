/*
 * Base RecyclerView adapter for track lists that paints rows in alternating theme colours. It
 * holds its activity weakly, so the adapter does not keep the activity reachable on its own.
 */
package net.albetix.siesta.ui.base;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;

import net.albetix.siesta.R;
import net.albetix.siesta.ui.util.ThemeAttrUtils;
import kotlin.jvm.internal.Intrinsics;

public abstract class TrackListAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private final WeakReference<PlaybackActivity> activityRef;
    private final int evenColor;
    private final int oddColor;

    public TrackListAdapter(PlaybackActivity activity) {
        this.activityRef = new WeakReference<>(activity);
        // Both colours are resolved once, from the activity theme at construction. With a null
        // activity both stay 0, which setBackgroundColor treats as fully transparent.
        this.evenColor = activity != null ? ThemeAttrUtils.instance.resolveAttrData(activity.getTheme(),
                R.attr.trackHolderBackgroundEven) : 0;
        this.oddColor = activity != null ? ThemeAttrUtils.instance.resolveAttrData(activity.getTheme(),
                R.attr.trackHolderBackgroundOdd) : 0;
    }

    public void onBindViewHolder(@NonNull VH holder, int index) {
        Intrinsics.checkParameterIsNotNull(holder, "holder");
        // The position's parity picks the colour: positions 0, 2 and 4 get the even colour, and 1,
        // 3 and 5 get the odd one. Subclasses that override this should call it to keep the
        // striping.
        if (index % 2 == 0) {
            holder.itemView.setBackgroundColor(this.evenColor);
        } else {
            holder.itemView.setBackgroundColor(this.oddColor);
        }
    }

    /**
     * Returns null once the weakly held activity has been collected.
     */
    protected final PlaybackActivity getActivity() {
        return this.activityRef.get();
    }
}
