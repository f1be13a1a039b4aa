// Stand-in for the support library's notification builder accessor, under the shrunk name that
// android.support.v4.media.a.a calls: it hands out the platform Notification.Builder.
package android.support.v4.app;

import android.app.Notification;

public interface c {

    Notification.Builder a();
}
