// Stand-in for the support library's notification compat classes, under the shrunk names that
// AudiobookService and android.support.v4.media.a.a call. The work goes to the platform's
// Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import java.util.ArrayList;

public class d {

    /** A notification action: icon, title and the intent it sends. */
    public static class a {
        final int icon;
        final CharSequence title;
        final PendingIntent intent;

        public a(int icon, CharSequence title, PendingIntent intent) {
            this.icon = icon;
            this.title = title;
            this.intent = intent;
        }

        public int a() {
            return icon;
        }

        public CharSequence b() {
            return title;
        }

        public PendingIntent c() {
            return intent;
        }
    }

    /** The notification builder. */
    public static class b {
        public Context a_4;
        public ArrayList<a> b = new ArrayList<>();
        final Notification.Builder builder;
        d.c style;

        public b(Context context) {
            a_4 = context;
            builder = new Notification.Builder(context);
        }

        public b(Context context, String channelId) {
            a_4 = context;
            builder = new Notification.Builder(context, channelId);
        }

        public b c(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public b b(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public b a(CharSequence ticker) {
            builder.setTicker(ticker);
            return this;
        }

        public b a(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public b a(Bitmap icon) {
            builder.setLargeIcon(icon);
            return this;
        }

        public b b(int visibility) {
            builder.setVisibility(visibility);
            return this;
        }

        public b a(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        public b a(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public b a(a action) {
            b.add(action);
            builder.addAction(action.a(), action.b(), action.c());
            return this;
        }

        public b a(d.c style) {
            this.style = style;
            style.a_4 = this;
            return this;
        }

        public Notification b() {
            if (style != null) {
                android.support.v4.app.c accessor = () -> builder;
                style.a(accessor);
                RemoteViews content = style.b(accessor);
                if (content != null) builder.setCustomContentView(content);
                RemoteViews big = style.c(accessor);
                if (big != null) builder.setCustomBigContentView(big);
            }
            return builder.build();
        }
    }

    /** A notification style; by default it changes nothing. */
    public static class c {
        public b a_4;

        public void a(android.support.v4.app.c builder) {
        }

        public RemoteViews b(android.support.v4.app.c builder) {
            return null;
        }

        public RemoteViews c(android.support.v4.app.c builder) {
            return null;
        }

        public RemoteViews a(boolean showSmallIcon, int layoutId, boolean fitIn1U) {
            return new RemoteViews(a_4.a_4.getPackageName(), layoutId);
        }
    }
}
