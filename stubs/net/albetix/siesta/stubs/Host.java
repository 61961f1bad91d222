// Stand-in for the parts of the Android system that Robolectric, the host here, leaves out:
// the storage permission a user grants, the media store, the media player's knowledge of files,
// service binding, and the routing of media buttons and transport controls to a media session.
package net.albetix.siesta.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.session.MediaSession;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.albetix.siesta.SiestaApp;
import net.albetix.siesta.service.SiestaService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class Host {
    /** Sessions the system knows of, in the order their services were created. */
    static final List<MediaSession> sessions = new ArrayList<>();

    public final Application app = RuntimeEnvironment.getApplication();
    public ServiceController<SiestaService> service;

    /**
     * Indexes the folder as the media scanner would and lets the player know each file: one that
     * exists and is not empty plays for its size at 128 kbit/s, at least one second; any other
     * cannot be played.
     */
    public Host(File musicFolder) {
        sessions.clear();
        System.setProperty("siesta.music", musicFolder.getAbsolutePath());
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            File file = new File((String) ReflectionHelpers.getField(source, "dataSource"));
            if (!file.isFile() || file.length() == 0) return null;
            return new ShadowMediaPlayer.MediaInfo((int) Math.max(1000, file.length() / 16), 0);
        });
    }

    /** The user grants the storage permission. */
    public Host grantStorage() {
        shadowOf(app).grantPermissions(SiestaApp.Companion.getPermissions());
        return this;
    }

    /** Creates the service so that binding to it, as the activity does, reaches it. */
    public SiestaService startService() {
        service = Robolectric.buildService(SiestaService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SiestaService.class), service.get().onBind(new Intent()));
        sessions.add(ReflectionHelpers.getField(service.get(), "mediaSession"));
        return service.get();
    }

    /** Starts the app's launcher activity with the service ready for it. */
    public ActivityController<net.albetix.siesta.ui.SiestaMainActivity> launch() {
        startService();
        ActivityController<net.albetix.siesta.ui.SiestaMainActivity> controller =
                Robolectric.buildActivity(net.albetix.siesta.ui.SiestaMainActivity.class).setup();
        idle();
        return controller;
    }

    /** The system hands each intent sent to start the service (a notification button's) to it. */
    public void deliverServiceStarts() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            service.withIntent(intent).startCommand(0, 1);
        }
        idle();
    }

    /** A media button (onPlay, onPause, onNext, onPrevious, onStop) delivered to the session. */
    public static void mediaButton(MediaSession session, String call) {
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(session, "mCbStub"), call,
                ClassParameter.from(String.class, "android"), ClassParameter.from(int.class, 1),
                ClassParameter.from(int.class, 1000));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts a view shows, in order. */
    public static List<String> texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }
}
