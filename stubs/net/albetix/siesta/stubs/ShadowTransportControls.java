// Stand-in for the system's routing of MediaController transport controls to the session they
// were made for; Robolectric, the host here, drops these calls.
package net.albetix.siesta.stubs;

import android.media.session.MediaController;
import android.media.session.MediaSession;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaController.TransportControls.class)
public class ShadowTransportControls {
    @RealObject
    private MediaController.TransportControls realControls;

    /**
     * Unlike Android, which sends each control to its session through the system, this stub calls
     * Host.mediaButton directly for every Host.sessions entry whose token matches.
     */
    private void deliver(String call) {
        MediaController controller = ReflectionHelpers.getField(realControls, "this$0");
        for (MediaSession session : Host.sessions) {
            if (session.getSessionToken().equals(controller.getSessionToken())) {
                Host.mediaButton(session, call);
            }
        }
    }

    @Implementation
    protected void play() {
        deliver("onPlay");
    }

    @Implementation
    protected void pause() {
        deliver("onPause");
    }

    @Implementation
    protected void stop() {
        deliver("onStop");
    }

    @Implementation
    protected void skipToNext() {
        deliver("onNext");
    }

    @Implementation
    protected void skipToPrevious() {
        deliver("onPrevious");
    }
}
