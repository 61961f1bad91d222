// Stand-in for the system's record of a media session (what controllers and the lock screen
// read): it keeps the metadata the session last published, which Robolectric, the host here,
// drops.
package net.albetix.siesta.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.media.MediaMetadata;
import android.media.session.MediaSession;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(MediaSession.class)
public class ShadowSession extends ShadowMediaSession {
    @RealObject
    private MediaSession realSession;
    private MediaMetadata metadata;

    @Implementation
    protected void setMetadata(MediaMetadata metadata) {
        this.metadata = metadata;
        reflector(SessionReflector.class, realSession).setMetadata(metadata);
    }

    public MediaMetadata getMetadata() {
        return metadata;
    }

    @ForType(MediaSession.class)
    interface SessionReflector {
        @Direct
        void setMetadata(MediaMetadata metadata);
    }
}
