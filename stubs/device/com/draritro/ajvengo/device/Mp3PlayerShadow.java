// Stand-in for the phone's media player: a Robolectric ShadowMediaPlayer that learns the length of
// the MP3 it is handed, from the offset on, by counting its frames, and that tells the prepared
// listener on the main looper after prepare() returns, as Android does.
package com.draritro.ajvengo.device;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Header;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedInputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

@Implements(MediaPlayer.class)
public class Mp3PlayerShadow extends ShadowMediaPlayer {
    private int preparations;

    @Implementation
    @Override
    protected void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
        addMediaInfo(DataSource.toDataSource(fd, offset, length), new MediaInfo(lengthMs(fd, offset), 0));
        super.setDataSource(fd, offset, length);
    }

    /** The milliseconds of the frames from offset to the end; the descriptor stays open. */
    static int lengthMs(FileDescriptor fd, long offset) throws IOException {
        FileInputStream in = new FileInputStream(fd);
        in.getChannel().position(offset);
        Bitstream frames = new Bitstream(new BufferedInputStream(in));
        float ms = 0;
        try {
            for (Header frame = frames.readFrame(); frame != null; frame = frames.readFrame()) {
                ms += frame.ms_per_frame();
                frames.closeFrame();
            }
        } catch (BitstreamException e) {
            // A broken frame ends the sound, as on a phone.
        }
        return (int) ms;
    }

    @Implementation
    @Override
    protected void prepare() {
        int preparation = ++preparations;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (preparation == preparations && getState() == State.INITIALIZED) invokePreparedListener();
        });
    }
}
