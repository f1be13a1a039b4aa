// Stand-in for the support library's R, under the shrunk names that android.support.v4.media.a.a
// reads for its pre-21 templates. Under minSdk 21 nothing reads them.
package android.support.b;

public class a {

    public static class a_2 {
        public static int action0, cancel_action, end_padder, media_actions;
    }

    public static class b {
        public static int cancel_button_image_alpha;
    }

    public static class c {
        public static int notification_media_action, notification_template_big_media,
                notification_template_big_media_narrow, notification_template_media;
    }
}
