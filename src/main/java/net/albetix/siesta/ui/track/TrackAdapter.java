/*
 * Lists library tracks by id, showing title, artist and path looked up in the activity's
 * MusicLibrary as each row binds. setTracks replaces all ids and redraws the list, while
 * refreshTrack redraws only the row holding one id. Tapping a row plays the whole list from that
 * track. A long press records the row position, which getSelectedTrackId later turns back into a
 * track id for menu actions.
 */
package net.albetix.siesta.ui.track;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.albetix.siesta.MusicLibrary;
import net.albetix.siesta.R;
import net.albetix.siesta.playlist.model.Track;
import net.albetix.siesta.ui.base.PlaybackActivity;
import net.albetix.siesta.ui.base.TrackListAdapter;

public final class TrackAdapter extends TrackListAdapter<TrackAdapter.TrackHolder> {

    /**
     * Track ids in display order; getTracks returns this same list, not a copy.
     */
    private final List<Long> tracks = new ArrayList<>();

    /**
     * -1 until a row is long-pressed; it is not adjusted when setTracks replaces the ids.
     */
    private int selectedPosition = -1;

    public TrackAdapter(PlaybackActivity activity) {
        super(activity);
    }

    /**
     * Hands over the whole list with the chosen id, so playback continues through the rest of the
     * listed tracks.
     */
    private void playTrack(long selectedTrack) {
        if (getActivity() != null) {
            getActivity().playFromPlayList(tracks, selectedTrack);
        }
    }

    @Override
    public int getItemCount() {
        return tracks.size();
    }

    public final void refreshTrack(long trackId) {
        // The long is boxed to a Long and matched with equals; only the first match is redrawn, so
        // with a duplicate id only the earlier row refreshes, and an id not in the list does
        // nothing.
        int position = tracks.indexOf(trackId);
        if (position >= 0) {
            notifyItemChanged(position);
        }
    }

    /**
     * Copies the ids and rebinds every row; the caller's list is not kept.
     */
    public final void setTracks(final List<Long> tracks) {
        this.tracks.clear();
        this.tracks.addAll(tracks);
        notifyDataSetChanged();
    }

    @Override
    public void onViewRecycled(TrackHolder holder) {
        // Clears the root view's handlers when the row goes back to the pool; bind sets new ones
        // on the container each time the row is reused.
        holder.itemView.setOnClickListener(null);
        holder.itemView.setOnLongClickListener(null);
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        holder.bind(tracks.get(position));
        super.onBindViewHolder(holder, position);
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.holder_track, parent, false);
        return new TrackHolder(view);
    }

    /**
     * Returns -1 when no row was long-pressed or when the stored position is past the end of the
     * current list.
     */
    public final long getSelectedTrackId() {
        if (selectedPosition >= 0 && selectedPosition < tracks.size()) {
            return tracks.get(selectedPosition);
        }
        return -1;
    }

    public final List<Long> getTracks() {
        return tracks;
    }

    public final class TrackHolder extends RecyclerView.ViewHolder {

        private final View trackContainer;
        private final TextView titleText;
        private final TextView artistText;
        private final TextView pathText;

        public TrackHolder(View view) {
            super(view);
            trackContainer = view.findViewById(R.id.track_container);
            titleText = view.findViewById(R.id.text_title);
            artistText = view.findViewById(R.id.text_artist);
            pathText = view.findViewById(R.id.text_path);
        }

        /**
         * If there is no activity, no library or no matching track, the three texts keep whatever
         * the recycled row showed before.
         */
        public final void bind(final long trackId) {
            MusicLibrary library = getActivity() != null ? getActivity().getSiesta() : null;
            Track track = library != null ? library.getTrack(trackId) : null;
            if (track != null) {
                titleText.setText(track.getTitle());
                artistText.setText(track.getArtist());
                pathText.setText(track.getPath());
            }
            // Set again on every bind, so a reused row plays and selects the id it now shows.
            trackContainer.setOnClickListener(v -> playTrack(trackId));
            trackContainer.setOnLongClickListener(v -> {
                // Returning false leaves the long press unconsumed, so the fragment's context menu
                // can still open after the position is stored.
                selectedPosition = TrackHolder.this.getAdapterPosition();
                return false;
            });
        }
    }

}
