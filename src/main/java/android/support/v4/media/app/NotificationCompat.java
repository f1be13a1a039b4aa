/*
 * Builds the media-notification style for a support-library notification builder. On API 21 and
 * later apply() fills a platform Notification.MediaStyle with the session token and compact action
 * indices, and both make...View methods return null so the system draws the views. Below 21
 * apply() only marks the notification ongoing when the cancel button is wanted. The make...View
 * methods then build RemoteViews from the builder's action list: generateContentView for the
 * collapsed view and generateBigContentView for the expanded one. Each adds one
 * generateMediaActionButton per shown action and shows or hides the cancel button. The view
 * builders read mBuilder's context and actions, so the style must already be attached to a
 * builder.
 */
package android.support.v4.media.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.media.session.MediaSession;
import android.os.Build;
import android.support.mediacompat.R;
import android.support.v4.app.NotificationBuilderWithBuilderAccessor;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.View;
import android.widget.RemoteViews;

public class NotificationCompat {

    /**
     * On API 21 and later this hands the work to the platform MediaStyle. Below 21 it builds its
     * own RemoteViews for both sizes, with an optional cancel button when mShowCancelButton is
     * set.
     */
    public static class MediaStyle extends android.support.v4.app.NotificationCompat.Style {

        /**
         * Session token; when null, fillInMediaStyle leaves the platform style without a session.
         */
        MediaSessionCompat.Token mToken;
        /**
         * Indices into mBuilder.mActions for the collapsed view, in display order; null gives the
         * collapsed view no action buttons below API 21 and leaves the platform style's compact
         * setting untouched on 21 and later.
         */
        int[] mActionsToShowInCompact = null;
        /**
         * Sent when the pre-21 cancel button is tapped; it is attached only while
         * mShowCancelButton is true.
         */
        PendingIntent mCancelButtonIntent;
        /**
         * Below API 21 this both shows the cancel button in each view and makes the notification
         * ongoing; on 21 and later it has no effect in this class.
         */
        boolean mShowCancelButton;

        /**
         * Returns this so the setter can be chained.
         */
        public MediaStyle setMediaSession(
                MediaSessionCompat.Token token) {
            this.mToken = token;
            return this;
        }

        /**
         * The compact action indices and the session token are each copied only when set; the
         * token is unwrapped from the compat wrapper into the platform type.
         */
        Notification.MediaStyle fillInMediaStyle(Notification.MediaStyle style) {
            if (mActionsToShowInCompact != null) {
                style.setShowActionsInCompactView(mActionsToShowInCompact);
            }
            if (this.mToken != null) {
                style.setMediaSession((MediaSession.Token) this.mToken.getToken());
            }
            return style;
        }

        /**
         * Collapsed layout, used only below API 21 by generateContentView.
         */
        int getContentViewLayoutResource() {
            return R.layout.notification_template_media;
        }

        int getBigContentViewLayoutResource(int actionCount) {
            // narrow layout for 3 or fewer actions
            if (actionCount <= 3) {
                return R.layout.notification_template_big_media_narrow;
            }
            // generateBigContentView caps the action count at 5, so this wide layout is only used
            // for 4 or 5 actions.
            return R.layout.notification_template_big_media;
        }

        /**
         * An action without a PendingIntent still shows its icon but gets no click handler.
         */
        private RemoteViews generateMediaActionButton(android.support.v4.app.NotificationCompat.Action action) {
            // large decides only whether a click handler is attached; the layout inflated is the
            // same either way.
            boolean large = true;
            if (action.getActionIntent() == null) {
                large = false;
            }

            // Each button is its own RemoteViews built from the app's package, so it can be added
            // as a child of media_actions.
            RemoteViews button = new RemoteViews(
                    mBuilder.mContext.getPackageName(),
                    R.layout.notification_media_action);
            button.setImageViewResource(R.id.action0, action.getIcon());

            if (large) {
                button.setOnClickPendingIntent(R.id.action0, action.getActionIntent());
            }

            // RemoteViews.setContentDescription exists only from API 15, so older devices get no
            // description.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                button.setContentDescription(R.id.action0, action.getTitle());
            }

            return button;
        }

        /**
         * On API 21 and later the platform style is set here and the make...View methods return
         * null, so no custom layout is used.
         */
        @Override
        public void apply(NotificationBuilderWithBuilderAccessor builder) {
            // Below 21 there is no platform media style; mShowCancelButton only marks the
            // notification ongoing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.getBuilder().setStyle(fillInMediaStyle(new Notification.MediaStyle()));
            } else if (mShowCancelButton) {
                // Legacy cancelButton implementation
                builder.getBuilder().setOngoing(true);
            }
        }

        @Override
        public RemoteViews makeContentView(NotificationBuilderWithBuilderAccessor builder) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // No custom content view means system default
                return null;
            }
            // Below 21 the collapsed view shows only the compact actions chosen in mActionsToShowInCompact.
            return generateContentView();
        }

        /**
         * Expanded view, built only below API 21; on 21 and later null leaves it to the system.
         */
        @Override
        public RemoteViews makeBigContentView(NotificationBuilderWithBuilderAccessor builder) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return null;
            }
            return generateBigContentView();
        }

        /**
         * Builds the expanded view: the big layout chosen for the capped action count, every shown
         * action as a button, and the cancel button shown or hidden.
         */
        RemoteViews generateBigContentView() {
            // Only the first 5 actions appear, in the order they were added; 7 actions give 5
            // buttons.
            int actionCount = Math.min(mBuilder.mActions.size(), 5);
            RemoteViews remote;

            remote = applyStandardTemplate(false, getBigContentViewLayoutResource(actionCount), false);

            // Clearing first means only the buttons added below are shown.
            remote.removeAllViews(R.id.media_actions);
            if (actionCount > 0) {
                for (int i = 0; i < actionCount; i++) {
                    RemoteViews button = generateMediaActionButton(mBuilder.mActions.get(i));
                    remote.addView(R.id.media_actions, button);
                }
            }
            if (mShowCancelButton) {
                remote.setViewVisibility(R.id.cancel_action, View.VISIBLE);
                // setInt calls the view's setAlpha by name, with the value read from a resource
                // integer.
                remote.setInt(R.id.cancel_action, "setAlpha",
                        mBuilder.mContext.getResources()
                        .getInteger(R.integer.cancel_button_image_alpha));
                remote.setOnClickPendingIntent(R.id.cancel_action, mCancelButtonIntent);
            } else {
                // GONE rather than INVISIBLE, so the hidden button takes no space.
                remote.setViewVisibility(R.id.cancel_action, View.GONE);
            }
            return remote;
        }

        /**
         * Builds the collapsed view with up to 3 of the builder's actions, picked by
         * mActionsToShowInCompact; for example indices {2, 0} with 3 actions give the third
         * action's button and then the first's.
         */
        RemoteViews generateContentView() {
            final RemoteViews big = applyStandardTemplate(false, getContentViewLayoutResource(), true);

            final int numActions = mBuilder.mActions.size();
            int actionCount;
            // With no compact indices the collapsed view has no buttons; more than 3 indices are
            // cut to 3.
            if (mActionsToShowInCompact == null) {
                actionCount = 0;
            } else {
                actionCount = Math.min(mActionsToShowInCompact.length, 3);
            }
            big.removeAllViews(R.id.media_actions);

            if (actionCount > 0) {
                for (int i = 0; i < actionCount; i++) {
                    // This checks the loop counter against the action count; with 2 actions and 3
                    // compact entries it throws at i = 2.
                    if (i >= numActions) {
                        throw new IllegalArgumentException(String.format(
                                "setShowActionsInCompactView: action %d out of bounds (max %d)", i,
                                numActions - 1));
                    }
                    // The compact entry, not i, selects the action, so the buttons follow the
                    // order of mActionsToShowInCompact.
                    final android.support.v4.app.NotificationCompat.Action action = mBuilder.mActions.get(mActionsToShowInCompact[i]);
                    final RemoteViews button = generateMediaActionButton(action);
                    big.addView(R.id.media_actions, button);
                }
            }
            if (mShowCancelButton) {
                // end_padder and cancel_action are always toggled opposite to each other.
                big.setViewVisibility(R.id.end_padder, View.GONE);
                big.setViewVisibility(R.id.cancel_action, View.VISIBLE);
                big.setOnClickPendingIntent(R.id.cancel_action, mCancelButtonIntent);
                // The same resource alpha as in the expanded view, so both cancel buttons look
                // alike.
                big.setInt(R.id.cancel_action, "setAlpha",
                        mBuilder.mContext.getResources()
                        .getInteger(R.integer.cancel_button_image_alpha));
            } else {
                big.setViewVisibility(R.id.end_padder, View.VISIBLE);
                big.setViewVisibility(R.id.cancel_action, View.GONE);
            }
            return big;
        }
    }
}
