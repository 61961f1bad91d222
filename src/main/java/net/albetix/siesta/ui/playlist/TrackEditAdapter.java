/*
 * Shows a playlist's tracks, held as track ids, in a list the user can reorder by dragging a
 * handle. Each row looks up title and artist in the activity's MusicLibrary when it binds. Tapping
 * a row plays the whole list from that track, and a long press records the position that
 * getSelectedTrackId later turns back into an id. Reordering runs through the
 * ItemTouchHelper.Callback from getTouchCallback. Long-press dragging and swiping are off, so a
 * drag starts only when the handle asks the listener's startDrag. onMove edits the list in place
 * and sets modified, and clearView reports the finished reorder once through onOrderChanged.
 */
package net.albetix.siesta.ui.playlist;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.albetix.siesta.MusicLibrary;
import net.albetix.siesta.R;
import net.albetix.siesta.playlist.model.Track;
import net.albetix.siesta.ui.base.PlaybackActivity;
import net.albetix.siesta.ui.base.TrackListAdapter;

public final class TrackEditAdapter extends TrackListAdapter<TrackEditAdapter.TrackEditHolder> {
    /**
     * Track ids in their current display order; moveTrack edits this list in place during a drag,
     * and getTracks returns this same list, not a copy.
     */
    private final List<Long> tracks = new ArrayList<>();
    private OnTrackActionListener listener;

    /**
     * Set by moveTrack only when a move actually happened; clearView reads and resets it, so
     * onOrderChanged fires once per drag rather than once per step.
     */
    private boolean modified;
    /**
     * -1 means no row has been long-pressed; it holds an adapter position, which neither moveTrack
     * nor setTracks updates.
     */
    private int selectedPosition = -1;

    private final ItemTouchHelper.Callback touchCallback = new ItemTouchHelper.Callback() {

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public void clearView(RecyclerView recycler, RecyclerView.ViewHolder holder) {
            super.clearView(recycler, holder);
            // clearView runs when the dragged row is released, so listeners hear about the new
            // order once, after the last step.
            if (modified) {
                if (getListener() != null) {
                    getListener().onOrderChanged();
                }
                modified = false;
            }
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
            // do nothing
        }

        @Override
        public boolean onMove(RecyclerView recycler, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            // getAdapterPosition gives -1 (RecyclerView.NO_POSITION) while a position is unknown,
            // and moveTrack skips that case.
            int fromPosition = source.getAdapterPosition();
            int toPosition = target.getAdapterPosition();
            moveTrack(fromPosition, toPosition);
            if (modified) {
                // Both holders are rebound at their new positions. Dragging from 2 to 3 puts the
                // source at 3, and the row that was at 3 shifts to 2 = toPosition - 1. Dragging
                // from 3 to 2 shifts the row at 2 down to 3 = toPosition + 1.
                onBindViewHolder((TrackEditHolder) source, toPosition);
                onBindViewHolder((TrackEditHolder) target, fromPosition > toPosition ? toPosition + 1 : toPosition - 1);
            }
            // Reports the move as applied even when moveTrack skipped it.
            return true;
        }

        @Override
        public int getMovementFlags(RecyclerView recycler, RecyclerView.ViewHolder holder) {
            // Up and down drag only, with swipe flags set to 0.
            return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
        }
    };

    public TrackEditAdapter(PlaybackActivity activity) {
        super(activity);
    }

    /**
     * Hands over the whole current list with the chosen id, so playback continues through this
     * list's order.
     */
    private void playTrack(long selectedTrack) {
        if (getActivity() != null) {
            getActivity().playFromPlayList(tracks, selectedTrack);
        }
    }

    private void moveTrack(int source, int target) {
        // Either position may be -1 (NO_POSITION), and equal positions mean there is nothing to
        // move.
        if (source != -1 && target != -1) {
            if (source != target) {
                // source is an int, so remove(int index) is chosen rather than remove(Object), and
                // the removed Long is unboxed into id.
                long id = tracks.remove(source);
                tracks.add(target, id);
                modified = true;
                // Moves the one row on screen instead of rebinding the whole list, which keeps the
                // drag in progress.
                notifyItemMoved(source, target);
            }
        }
    }

    @Override
    public int getItemCount() {
        return tracks.size();
    }

    /**
     * Copies the ids and rebinds every row; this does not reset modified or selectedPosition.
     */
    public final void setTracks(final List<Long> tracks) {
        this.tracks.clear();
        this.tracks.addAll(tracks);
        notifyDataSetChanged();
    }

    public void setListener(OnTrackActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(TrackEditHolder holder, int position) {
        holder.bind(tracks.get(position));
        super.onBindViewHolder(holder, position);
    }

    @Override
    public TrackEditHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.holder_play_list_track, parent, false);
        return new TrackEditHolder(view);
    }

    public final OnTrackActionListener getListener() {
        return listener;
    }

    public final ItemTouchHelper.Callback getTouchCallback() {
        return touchCallback;
    }

    /**
     * Returns -1 when no row was long-pressed or when the stored position is past the end of a
     * list that has since shrunk.
     */
    public final long getSelectedTrackId() {
        if (selectedPosition >= 0 && selectedPosition < tracks.size()) {
            return tracks.get(selectedPosition);
        }
        return -1;
    }

    /**
     * The live list, including any reordering done by drags, not a copy.
     */
    public final List<Long> getTracks() {
        return tracks;
    }

    public final class TrackEditHolder extends RecyclerView.ViewHolder {

        private final View dragHandle;
        private final View trackContainer;
        private final TextView titleText;
        private final TextView artistText;

        public TrackEditHolder(View view) {
            super(view);
            trackContainer = view.findViewById(R.id.track_container);
            titleText = view.findViewById(R.id.text_title);
            artistText = view.findViewById(R.id.text_artist);
            dragHandle = view.findViewById(R.id.icon_drag);
        }

        /**
         * If there is no activity, no library or no matching track, the texts keep whatever the
         * recycled row showed before.
         */
        public final void bind(final long trackId) {
            MusicLibrary library = getActivity() != null ? getActivity().getSiesta() : null;
            Track track = library != null ? library.getTrack(trackId) : null;
            if (track != null) {
                titleText.setText(track.getTitle());
                artistText.setText(track.getArtist());
            }
            trackContainer.setOnClickListener(v -> playTrack(trackId));
            trackContainer.setOnLongClickListener(v -> {
                // Returning false leaves the long press unconsumed, so the view can still go on to
                // show a context menu.
                selectedPosition = TrackEditHolder.this.getAdapterPosition();
                return false;
            });
            dragHandle.setOnTouchListener((v, event) -> {
                // A drag starts on the first touch down on the handle, with no long press needed;
                // returning false leaves the touch event unconsumed.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    if (getListener() != null) {
                        getListener().startDrag(TrackEditHolder.this);
                    }
                }
                return false;
            });
        }
    }

    /**
     * Implemented by the host, which is expected to start the drag with its ItemTouchHelper and to
     * react after a reorder.
     */
    public interface OnTrackActionListener {
        void startDrag(TrackEditHolder holder);

        void onOrderChanged();
    }

}
