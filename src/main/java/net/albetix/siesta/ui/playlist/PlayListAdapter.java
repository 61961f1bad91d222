/*
 * Shows the user's playlists in a RecyclerView, one row per PlayList with its name and creation
 * date. setEntries replaces the adapter's own copy of the list and redraws every row.
 * onCreateViewHolder inflates a row, and onBindViewHolder passes the entry at that position to
 * PlayListEntryHolder.bind, which fills the texts and wires two tap targets. Taps go to whichever
 * OnEntryActionListener is set when the tap happens, so the listener can be set or replaced after
 * rows are bound.
 */
package net.albetix.siesta.ui.playlist;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.albetix.siesta.R;
import net.albetix.siesta.playlist.model.PlayList;
import net.albetix.siesta.ui.base.PlaybackActivity;
import net.albetix.siesta.ui.base.TrackListAdapter;

public final class PlayListAdapter extends TrackListAdapter<PlayListAdapter.PlayListEntryHolder> {

    /**
     * Created once in the constructor and shared by every row holder, so the date pattern and
     * locale are fixed for the adapter's lifetime.
     */
    private final SimpleDateFormat dateFormat;

    /**
     * Adapter-owned copy: setEntries copies into it, so later changes to the caller's list do not
     * reach the rows until setEntries is called again.
     */
    private final List<PlayList> entries = new ArrayList<>();

    private OnEntryActionListener listener;

    public PlayListAdapter(PlaybackActivity activity) {
        super(activity);
        // If there is no activity, or the resource lookup gives null, the built-in pattern below
        // is used instead.
        String datePattern = activity != null ? activity.getString(R.string.format_date_created) : null;
        if (datePattern == null) datePattern = "MM-dd-yyyy";
        dateFormat = new SimpleDateFormat(datePattern, Locale.getDefault());
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    /**
     * Clears and refills in place, then notifyDataSetChanged rebinds every visible row; passing
     * null would throw from addAll after the old entries are already cleared.
     */
    public final void setEntries(List<PlayList> value) {
        entries.clear();
        entries.addAll(value);
        notifyDataSetChanged();
    }

    public void setListener(OnEntryActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(PlayListEntryHolder holder, int position) {
        // The row is filled before the base adapter's onBindViewHolder runs, so that step sees an
        // already bound holder.
        holder.bind(entries.get(position));
        super.onBindViewHolder(holder, position);
    }

    @Override
    public PlayListEntryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.holder_play_list_entry, parent, false);
        return new PlayListEntryHolder(view);
    }

    public final OnEntryActionListener getListener() {
        return listener;
    }

    public final class PlayListEntryHolder extends RecyclerView.ViewHolder {
        private final View containerView;
        private final TextView nameText;
        private final TextView createdText;
        private final View optionsIcon;

        public PlayListEntryHolder(View view) {
            super(view);
            containerView = view.findViewById(R.id.entry_container);
            nameText = view.findViewById(R.id.text_name);
            createdText = view.findViewById(R.id.text_created);
            optionsIcon = view.findViewById(R.id.icon_options);
        }

        /**
         * When playList is null the texts are left untouched and both tap handlers below do
         * nothing.
         */
        public final void bind(final PlayList playList) {
            if (playList != null) {
                String playListName = playList.getName();
                nameText.setText(playListName != null ? playListName : "");
                // getCreatedAt is taken as milliseconds since the epoch, the unit the Date
                // constructor expects.
                createdText.setText(dateFormat.format(new Date(playList.getCreatedAt())));
            }
            // Handlers are replaced on every bind, so a recycled row always reports the entry it
            // currently shows.
            containerView.setOnClickListener(v -> {
                if (playList != null) {
                    // The listener is read at tap time rather than captured at bind time, so a
                    // listener set later still receives taps.
                    if (getListener() != null) {
                        getListener().onEntryClick(playList);
                    }
                }
            });
            optionsIcon.setOnClickListener(v -> {
                if (playList != null) {
                    if (getListener() != null) {
                        getListener().onOptionsClick(v, playList);
                    }
                }
            });
        }
    }

    /**
     * Callbacks for the two tap targets of a row; onOptionsClick also receives the options icon
     * view that was tapped.
     */
    public interface OnEntryActionListener {
        void onEntryClick(PlayList playList);

        void onOptionsClick(View view, PlayList playList);
    }
}
