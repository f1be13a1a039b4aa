package android.support.v4.media.a;

import android.app.Notification;
import android.app.PendingIntent;
import android.media.session.MediaSession;
import android.os.Build;
import android.support.v4.app.c;
import android.support.v4.app.d;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.View;
import android.widget.RemoteViews;

public class a {

    /**
     * On API 21 and later this hands the work to the platform MediaStyle. Below 21 it builds its
     * own RemoteViews for both sizes, with an optional cancel button when e is set.
     */
    public static class a_2 extends d.c {

        MediaSessionCompat.Token d;
        int[] c_2 = null;
        PendingIntent f;
        boolean e;

        public a_2 a(
                MediaSessionCompat.Token token) {
            this.d = token;
            return this;
        }

        /**
         * The compact action indices and the session token are each copied only when set; the
         * token is unwrapped from the compat wrapper into the platform type.
         */
        Notification.MediaStyle a(Notification.MediaStyle style) {
            if (c_2 != null) {
                style.setShowActionsInCompactView(c_2);
            }
            if (this.d != null) {
                style.setMediaSession((MediaSession.Token) this.d.a());
            }
            return style;
        }

        int b() {
            return android.support.b.a.c.notification_template_media;
        }

        int a(int actionCount) {
            // narrow layout for 3 or fewer actions
            if (actionCount <= 3) {
                return android.support.b.a.c.notification_template_big_media_narrow;
            }
            // c() caps the action count at 5, so this wide layout is only used for 4 or 5 actions.
            return android.support.b.a.c.notification_template_big_media;
        }

        /**
         * An action without a PendingIntent still shows its icon but gets no click handler.
         */
        private RemoteViews a(d.a action) {
            boolean large = true;
            if (action.c() == null) {
                large = false;
            }

            RemoteViews button = new RemoteViews(
                    a_4.a_4.getPackageName(),
                    android.support.b.a.c.notification_media_action);
            button.setImageViewResource(android.support.b.a.a_2.action0, action.a());

            if (large) {
                button.setOnClickPendingIntent(android.support.b.a.a_2.action0, action.c());
            }

            // RemoteViews.setContentDescription exists only from API 15, so older devices get no
            // description.
            if (Build.VERSION.SDK_INT >= 15) {
                button.setContentDescription(android.support.b.a.a_2.action0, action.b());
            }

            return button;
        }

        @Override
        public void a(c builder) {
            // Below 21 there is no platform media style; e only marks the notification ongoing.
            if (Build.VERSION.SDK_INT >= 21) {
                builder.a().setStyle(a(new Notification.MediaStyle()));
            } else if (e) {
                // Legacy cancelButton implementation
                builder.a().setOngoing(true);
            }
        }

        @Override
        public RemoteViews b(c builder) {
            if (Build.VERSION.SDK_INT >= 21) {
                // No custom content view means system default
                return null;
            }
            // Below 21 the collapsed view shows only the compact actions chosen in c_2.
            return a();
        }

        @Override
        public RemoteViews c(c builder) {
            if (Build.VERSION.SDK_INT >= 21) {
                return null;
            }
            return c();
        }

        RemoteViews c() {
            // Only the first 5 actions appear, in the order they were added; 7 actions give 5
            // buttons.
            int actionCount = Math.min(a_4.b.size(), 5);
            RemoteViews remote;

            remote = a(false, a(actionCount), false);

            // Clearing first means only the buttons added below are shown.
            remote.removeAllViews(android.support.b.a.a_2.media_actions);
            if (actionCount > 0) {
                for (int i = 0; i < actionCount; i++) {
                    RemoteViews button = a(a_4.b.get(i));
                    remote.addView(android.support.b.a.a_2.media_actions, button);
                }
            }
            if (e) {
                remote.setViewVisibility(android.support.b.a.a_2.cancel_action, View.VISIBLE);
                remote.setInt(android.support.b.a.a_2.cancel_action, "setAlpha",
                        a_4.a_4.getResources()
                        .getInteger(android.support.b.a.b.cancel_button_image_alpha));
                remote.setOnClickPendingIntent(android.support.b.a.a_2.cancel_action, f);
            } else {
                remote.setViewVisibility(android.support.b.a.a_2.cancel_action, View.GONE);
            }
            return remote;
        }

        RemoteViews a() {
            final RemoteViews big = a(false, b(), true);

            final int numActions = a_4.b.size();
            int actionCount;
            // With no compact indices the collapsed view has no buttons; more than 3 indices are
            // cut to 3.
            if (c_2 == null) {
                actionCount = 0;
            } else {
                actionCount = Math.min(c_2.length, 3);
            }
            big.removeAllViews(android.support.b.a.a_2.media_actions);

            if (actionCount > 0) {
                for (int i = 0; i < actionCount; i++) {
                    // This checks the loop counter against the action count; with 2 actions and 3
                    // compact entries it throws at i = 2.
                    if (i >= numActions) {
                        throw new IllegalArgumentException(String.format(
                                "setShowActionsInCompactView: action %d out of bounds (max %d)", i,
                                numActions - 1));
                    }
                    final d.a action = a_4.b.get(c_2[i]);
                    final RemoteViews button = a(action);
                    big.addView(android.support.b.a.a_2.media_actions, button);
                }
            }
            if (e) {
                // end_padder and cancel_action are always toggled opposite to each other.
                big.setViewVisibility(android.support.b.a.a_2.end_padder, View.GONE);
                big.setViewVisibility(android.support.b.a.a_2.cancel_action, View.VISIBLE);
                big.setOnClickPendingIntent(android.support.b.a.a_2.cancel_action, f);
                big.setInt(android.support.b.a.a_2.cancel_action, "setAlpha",
                        a_4.a_4.getResources()
                        .getInteger(android.support.b.a.b.cancel_button_image_alpha));
            } else {
                big.setViewVisibility(android.support.b.a.a_2.end_padder, View.VISIBLE);
                big.setViewVisibility(android.support.b.a.a_2.cancel_action, View.GONE);
            }
            return big;
        }
    }
}
