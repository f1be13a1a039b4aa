/*
 * Turns the key event of a media-button broadcast into one play_or_stop broadcast for the app's
 * own receivers. Codes 1 to 3 match the notification buttons that AudiobookService builds, and the
 * volume keys get 4 and 5.
 */
package com.draritro.ajvengo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Maps hardware media keys to "com.draritro.ajvengo.fromclass" broadcasts carrying a play_or_stop
 * code. Only key-up events count, so one press sends once.
 */
public class MediaButtonReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        Intent buttons = new Intent("com.draritro.ajvengo.fromclass");
        String intentAction = intent.getAction();
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
            return;
        }
        KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (keyEvent == null) {
            return;
        }
        int keyAction = keyEvent.getAction();
        if (keyAction == KeyEvent.ACTION_UP) {
            int keyCode = keyEvent.getKeyCode();
            switch(keyCode){

                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    buttons.putExtra("play_or_stop", 2);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:				// previous
                    buttons.putExtra("play_or_stop", 3);
                    break;
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:		// play/pause
                    buttons.putExtra("play_or_stop", 1);
                    break;
                case KeyEvent.KEYCODE_VOLUME_UP:
                    buttons.putExtra("play_or_stop", 4);
                    break;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    buttons.putExtra("play_or_stop", 5);
                    break;
                // Any other key still sends the intent, but without a play_or_stop extra.
                default:
                    break;
            }
            context.getApplicationContext().sendBroadcast(buttons);
        }
    }
}
