/*
 * Dialog fragment for editing a track's artist and title. Factory.newInstance stores the track id
 * as an argument, and onCreate loads that track from the MusicLibrary. onShow fills the two fields
 * from it, and the OK button runs saveTrack. saveTrack writes the edited values into the track,
 * saves it through the library and reports the result with a toast. On success it also tells the
 * activity through onTrackEdited. The builder is made in onAttach, so onAttach, onCreate,
 * onCreateDialog and onShow must run in that order, as the fragment lifecycle does.
 */
package net.albetix.siesta.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import net.albetix.siesta.MusicLibrary;
import net.albetix.siesta.R;
import net.albetix.siesta.playlist.model.Track;
import net.albetix.siesta.ui.base.BaseActivityFragment;
import net.albetix.siesta.ui.base.PlaybackActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class TrackEditDialog extends BaseActivityFragment implements DialogInterface.OnShowListener {
    public final static Factory factory = new Factory();
    private final Function2<DialogInterface, Integer, Unit> saveClickHandler = new SaveClickListener();
    private AlertDialog.Builder dialogBuilder;
    private AlertDialog dialog;
    private EditText mInputArtist;
    private EditText mInputTitle;
    private Track track;

    /**
     * Stores the values as typed, with no trimming and even when empty. The track object is
     * changed before updateTrack runs, so it keeps the new values even if saving fails. Nothing
     * happens if the track is null or the fragment is detached.
     */
    private void saveTrack() {
        String artist = mInputArtist.getText().toString();
        String title = mInputTitle.getText().toString();
        if (track != null) {
            track.setArtist(artist);
            track.setTitle(title);
            PlaybackActivity activity = getPlaybackActivity();
            if (activity != null) {
                MusicLibrary musicLibrary = activity.getSiesta();
                // On success there is a short toast and then onTrackEdited with the track id. On
                // failure there is a long error toast and the activity is not notified.
                if (musicLibrary.updateTrack(track)) {
                    Toast.makeText(activity, R.string.msg_done, Toast.LENGTH_SHORT).show();
                    activity.onTrackEdited(track.getId());
                } else {
                    Toast.makeText(activity, R.string.error_cannot_edit_track, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        super.onAttach(context);
        this.dialogBuilder = new AlertDialog.Builder(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args == null) {
            Intrinsics.throwNpe();
            return;
        }
        // Reads -1 when no id was stored. What that id yields is left to the library lookup.
        long trackId = args.getLong("track", -1L);
        MusicLibrary musicLibrary = getSiesta();
        if (musicLibrary != null) {
            track = musicLibrary.getTrack(trackId);
        } else {
            track = null;
        }
    }

    @NonNull
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        dialogBuilder.setTitle(R.string.title_dialog_track_edit);
        dialogBuilder.setView(R.layout.dialog_track_edit);
        // The listener is set on the builder, so AlertDialog closes the dialog after saveTrack
        // whatever the outcome.
        dialogBuilder.setPositiveButton(R.string.button_ok, new TrackEditClickAdapter(saveClickHandler));
        dialogBuilder.setNegativeButton(R.string.button_cancel, null);
        dialog = dialogBuilder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnShowListener(this);
        return dialog;
    }

    @Override
    public void onShow(@NonNull DialogInterface dialog) {
        Intrinsics.checkParameterIsNotNull(dialog, "dialog");
        // The views are looked up here because they exist only once the dialog is shown. A missing
        // view throws NullPointerException.
        mInputArtist = this.dialog.findViewById(R.id.input_artist);
        if (mInputArtist == null) {
            Intrinsics.throwNpe();
        }
        mInputTitle = this.dialog.findViewById(R.id.input_title);
        if (mInputTitle == null) {
            Intrinsics.throwNpe();
        }
        mInputArtist.setText(track.getArtist());
        mInputTitle.setText(track.getTitle());
    }

    public static final class Factory {
        private Factory() {
        }

        public TrackEditDialog newInstance(long trackId) {
            TrackEditDialog dialog = new TrackEditDialog();
            Bundle args = new Bundle();
            args.putLong("track", trackId);
            dialog.setArguments(args);
            return dialog;
        }
    }

    /**
     * Adapts the positive-button click to saveTrack and ignores the dialog and the button index.
     */
    private final class SaveClickListener extends Lambda implements Function2 {
        SaveClickListener() {
            super(2);
        }

        @Override
        public Object invoke(Object f1, Object f2) {
            // The boxed button index arrives as an Object and is unboxed through Number.
            invoke((DialogInterface) f1, ((Number) f2).intValue());
            return Unit.INSTANCE;
        }

        public final void invoke(DialogInterface dialogInterface, int i) {
            Intrinsics.checkParameterIsNotNull(dialogInterface, "<anonymous parameter 0>");
            saveTrack();
        }
    }
}
