// Stand-in for the support library's MediaSessionCompat, with the members that AudiobookService
// and android.support.v4.media.a.a call: it wraps the platform MediaSession.
package android.support.v4.media.session;

import android.content.Context;
import android.media.session.MediaSession;

public class MediaSessionCompat {
    final MediaSession session;

    public MediaSessionCompat(Context context, String tag) {
        session = new MediaSession(context, tag);
    }

    public Token a() {
        return new Token(session.getSessionToken());
    }

    /** Wraps the platform session token. */
    public static final class Token {
        final MediaSession.Token token;

        Token(MediaSession.Token token) {
            this.token = token;
        }

        public Object a() {
            return token;
        }
    }
}
