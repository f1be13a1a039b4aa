/*
 * Plays an audiobook's track files in order as a foreground service, started with extras that pick
 * the track, the position, audio focus and effects. onStartCommand sets up effects, the seek
 * receiver and the focus listener, then asks for focus and calls playTrack. playTrack opens the
 * file at a byte offset and prepares the player. The prepared listener starts sound, the
 * one-second position timer and the notification, and the completion listener chains on to the
 * next track. trackIndex and position are shared by every callback, and onDestroy saves them
 * before it frees the player, effects, focus, wake lock and receiver.
 */
package com.draritro.ajvengo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.widget.Toast;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Service that plays the book's track files, posts the media notification and broadcasts progress
 * on the "com.draritro.ajvengo" action.
 */
public class AudiobookService extends Service
{
    MediaPlayer mediaPlayer;
    AudioManager audioManager;
    AudioBookLibrary trackRepo;

    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * Boxed flags copied from the start extras in onStartCommand; they are unboxed when read, so
     * setupEffects and the focus code need onStartCommand to have filled them first.
     */
    Boolean reverbOn, audioFocusOn, virtualizerOn, equalizerOn, focusRequested;
    boolean playing;
    String title, artist, album;
    /**
     * position uses the same units as getDuration and the player's getCurrentPosition, and
     * together with trackIndex forms the spot that the timer, receiver, listeners and savePosition
     * all read and write; firstTrack and lastTrack bound the chain in completionListener.
     */
    int trackIndex, position, firstTrack, lastTrack, positionOffset, newTrack, newPosition;
    Timer positionTimer;
    TimerTask positionTask;
    String[] tracks;
    BroadcastReceiver seekReceiver;
    /**
     * One intent is reused for every progress broadcast, so an extra put on it stays on later
     * sends until it is overwritten.
     */
    Intent broadcastIntent;
    /**
     * Kept open while the player reads from it, and closed before the next track opens and again
     * in onDestroy.
     */
    ParcelFileDescriptor trackDescriptor;
    AudioManager.OnAudioFocusChangeListener focusListener;
    Virtualizer virtualizer;
    Equalizer equalizer;
    PresetReverb reverb;
    PowerManager.WakeLock wakeLock;
    NotificationManager notificationManager;

    /**
     * A fixed id, so each startForeground call replaces the same notification instead of adding
     * another.
     */
    final int NOTIFICATION_ID = 662500008;
    final String sessionTag = "service log";

    private MediaSessionCompat mediaSession;

    /**
     * The receiver handles "com.draritro.ajvengo.service" intents. A missing extra keeps the current
     * track or position; an out-of-range track, or no track list, is ignored.
     */
    public void registerSeekReceiver(){
        // A second start of the running service replaces the receiver, so the old one goes first.
        if (seekReceiver != null) unregisterReceiver(seekReceiver);
        seekReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                newTrack = intent.getIntExtra("newtrack", trackIndex);
                newPosition = intent.getIntExtra("newpos",position);
                if (tracks == null || newTrack < 0 || newTrack >= tracks.length) return;
                position = newPosition;
                trackIndex = newTrack;
                // Goes straight to playTrack without asking for focus again; the fields are set
                // first so the prepared listener and the timer pick up the new spot.
                playTrack(newTrack, newPosition);
            }
            };
        IntentFilter intentFilter = new IntentFilter("com.draritro.ajvengo.service");
        registerReceiver(seekReceiver, intentFilter);
    }

    /**
     * Builds the ongoing media notification for track id and puts the service in the foreground
     * with it. If reading the tags fails, title, artist and album keep their last values, which
     * are null before any successful read.
     */
    public void showNotification(int id){
       NotificationCompat.Builder mBuilder;

        try {
            album = trackRepo.readAlbum(tracks[id]);
            artist = trackRepo.readAlbumArtist(tracks[id]);
            title = trackRepo.readTitle(tracks[id]);
        } catch (IOException e) {
            Toast.makeText(this, "can't read tags, servise", Toast.LENGTH_LONG).show();
        }

        PendingIntent resultPendingIntent;
        Intent resultIntent = new Intent(this, MainActivity.class);
        resultPendingIntent = PendingIntent.getActivity(this, 1, resultIntent, 0);

        Intent previousIntent = new Intent("com.draritro.ajvengo.fromclass");
        // Request codes 0, 1 and 2 keep the three broadcasts apart, because intents that differ
        // only in extras count as equal and would share one PendingIntent. Codes 3, 2 and 1 match
        // what MediaButtonReceiver sends for previous, next and play/pause.
        PendingIntent previousPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, previousIntent.putExtra("play_or_stop", 3), 0);

        Intent nextIntent = new Intent("com.draritro.ajvengo.fromclass");
        PendingIntent nextPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 1, nextIntent.putExtra("play_or_stop", 2), 0);

        Intent pauseIntent = new Intent("com.draritro.ajvengo.fromclass");
        PendingIntent pausePendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 2, pauseIntent.putExtra("play_or_stop", 1), 0);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Channels exist from Android O on; creating the "ajvengo" channel again on a later call
        // does not add a second one.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "ajvengo";
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "audiobook", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription("audiobook channel description");
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);

            mBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);

            mBuilder.setContentTitle(title)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.folder))
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .addAction(new NotificationCompat.Action(android.R.drawable.ic_media_previous, getString(R.string.prev), previousPendingIntent))
                    .addAction(new NotificationCompat.Action(android.R.drawable.ic_media_pause, getString(R.string.stop), pausePendingIntent))
                    .addAction(new NotificationCompat.Action(android.R.drawable.ic_media_next, getString(R.string.next), nextPendingIntent))
                    .setTicker(title)
                    .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle().setMediaSession(mediaSession.getSessionToken()))
                    .setContentIntent(resultPendingIntent)
                    .setContentText(artist + " - " + album)
                    .setOngoing(true);

        } else {
            // Before O the builder takes no channel id.
            mBuilder = new NotificationCompat.Builder(this);

            mBuilder.setContentTitle(title)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setTicker(title)
                    .setContentIntent(resultPendingIntent)
                    .setContentText(artist + " - " + album)
                    .setOngoing(true)
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.folder))
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .addAction(new NotificationCompat.Action(android.R.drawable.ic_media_previous, getString(R.string.prev), previousPendingIntent))
                    .addAction(new NotificationCompat.Action(android.R.drawable.ic_media_pause, getString(R.string.stop), pausePendingIntent))
                    .addAction(new NotificationCompat.Action(android.R.drawable.ic_media_next, getString(R.string.next), nextPendingIntent))
                    .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle().setMediaSession(mediaSession.getSessionToken()));
        }

        Notification notification = mBuilder.build();
        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * Starts track id at position by handing the player a file descriptor at a byte offset
     * estimated from file length and duration, instead of seeking after preparing. The player then
     * counts time from that offset, which is why startPositionTimer adds the start position back.
     */
    public void playTrack(int id, int position) {

        long fileLength, positionInBytes;
        int duration;
        android.media.AudioAttributes audioAttributes;
        FileDescriptor fd = new FileDescriptor();
        //todo move it out
        File file = new File(tracks[id]);
        fileLength = file.length();

        // The previous track's descriptor is closed before the new one takes its place in the
        // field.
        if (trackDescriptor != null) {
            try {
                trackDescriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            duration = trackRepo.getDuration(tracks[id]);
        } catch (IOException e) {
            duration=0;
            e.printStackTrace();
        }

        // The bytes per duration unit are truncated before the multiply. A 60,000,000-byte file
        // with duration 600,000 gives 100; position 300,000 then gives an offset of 30,000,000.
        // An unknown duration (0) gives no bytes per unit, so the track plays from its start.
        positionInBytes = duration == 0 ? 0 : fileLength/duration*position;

        //fix problem if position almost equal to lenght
        if (duration != 0 && fileLength - positionInBytes < 1000) positionInBytes = fileLength-(fileLength/duration)*1000;

        //clear previous
        if (positionTimer != null) positionTimer.cancel();
        if (positionTask != null) positionTask.cancel();
        // reset returns the reused player to its idle state, the only state in which setDataSource
        // is allowed.
        if (mediaPlayer != null) mediaPlayer.reset();

        // From O the usage and content type go through AudioAttributes; older versions take a
        // stream type instead.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            AudioAttributes.Builder b = new AudioAttributes.Builder();
            b.setUsage(AudioAttributes.USAGE_MEDIA);
            b.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
            audioAttributes = b.build();
            mediaPlayer.setAudioAttributes(audioAttributes);
        } else mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        try {
            // If the file is missing, fd stays the empty descriptor made above, and the failure in
            // setDataSource is only logged.
            trackDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            fd=trackDescriptor.getFileDescriptor();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        try {
            mediaPlayer.setDataSource(fd, positionInBytes, fileLength);

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // prepare blocks until the data is ready; every failure is swallowed here, so the
            // player can stay unprepared.
            mediaPlayer.prepare();
        } catch (IllegalStateException e) {
        } catch (IOException e) {
        } catch (SecurityException e) {
        } catch (IllegalArgumentException e) {
        }
        // Tells receivers of com.draritro.ajvengo which track and start position were chosen.
        broadcastIntent.putExtra("idtoMain", id);
        broadcastIntent.putExtra("posreseive", position);
        sendBroadcast(broadcastIntent);
        mediaPlayer.setOnPreparedListener(preparedListener);
        mediaPlayer.setOnCompletionListener(completionListener);
    }

    /**
     * Broadcasts the current spot about once a second. positionOffset holds position as it is when
     * the timer starts, the point where the data source began; for example, starting at 300,000
     * with the player reporting 5,000 gives 305,000, which also becomes the shared position.
     */
    public void startPositionTimer(){
        positionOffset = position;
        if (positionTimer != null) positionTimer.cancel();
        // A cancelled Timer cannot schedule new tasks, so each start creates a fresh one.
        positionTimer = new Timer();
        if (positionTask != null) positionTask.cancel();
        positionTask = new TimerTask() {
            @Override
            public void run()
            {
                // Runs on the Timer's own thread, not on the main thread.
                position = mediaPlayer.getCurrentPosition()+positionOffset;
                broadcastIntent.putExtra("posreseive", position);
                sendBroadcast(broadcastIntent);
            }
        };
        // First run after 100 ms, then every 1000 ms.
        positionTimer.scheduleAtFixedRate(positionTask, 100, 1000);
    }

    /**
     * Builds the listener that stops the service when focus is lost, whether for a while or for
     * good; ducking and regained focus are ignored. It must run before startPlayback, which passes
     * the listener to requestAudioFocus. Nothing is built when the audiofocus extra is false.
     */
    public void createFocusListener(){
        // A second start replaces the listener, so the old one's focus request is given up first.
        if(focusListener!=null) audioManager.abandonAudioFocus(focusListener);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
            focusRequested = audioFocusOn;
            if(focusRequested) focusListener = new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) stopSelf();
                    else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) stopSelf();
            }};
        }
    }

    /**
     * If focus is refused, the service stops: onDestroy saves the position and nothing plays.
     */
    public void startPlayback() {

        // Focus is asked for only when the audiofocus extra was true; otherwise playback starts at
        // once.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
            focusRequested = audioFocusOn;
            if(focusRequested) {
                int requestFocus = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                if (requestFocus != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    Toast.makeText(this, R.string.stopAnotherSounds, Toast.LENGTH_LONG).show();
                    stopSelf();
                    return;
                }
            }
        }
        playTrack(trackIndex, position);
    }

    /**
     * commit writes to disk before it returns, so the stored spot is saved even if the process
     * ends right after.
     */
    public void savePosition(){
        //remember position
        prefsEditor.putInt("pos", position);
        prefsEditor.putInt("id", trackIndex);
        prefsEditor.commit();
    }

    /**
     * Saves the spot, frees the timer, the effects and the player, then broadcasts a stopped
     * message with the track and position. mediaPlayer is null afterwards, so nothing may use the
     * player after this call.
     */
    public void stopPlayback() {

        savePosition();

        if (positionTimer != null) positionTimer.cancel();
        if (positionTask != null) positionTask.cancel();
        if (equalizer != null) equalizer.release();
        if (virtualizer != null) virtualizer.release();
        if (reverb != null) reverb.release();

        // The player is stopped if it is still playing, and released either way.
        if(mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        mediaPlayer.release();
        mediaPlayer=null;

        broadcastIntent.putExtra("idtoMain", trackIndex);
        broadcastIntent.putExtra("posreseive", position);
        // stopped and smthNew mark this broadcast as the end of playback.
        broadcastIntent.putExtra("stopped", true);
        broadcastIntent.putExtra("smthNew", true);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Attaches up to three effects at priority 0 to the player's audio session, each only if its
     * extra was set. Old instances are released first, so a repeated start does not stack them.
     */
    public void setupEffects() {
        if (equalizer != null) equalizer.release();
        if (virtualizer != null) virtualizer.release();
        if (reverb != null) reverb.release();

        // Runs only above Froyo, since these effect classes arrive in API 9.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.FROYO) {
            if (virtualizerOn) {
                virtualizer = new Virtualizer(0, mediaPlayer.getAudioSessionId());
                // Strength runs from 0 to 1000, so 500 is half strength.
                virtualizer.setStrength((short) 500);
                virtualizer.setEnabled(true);
            }
            if (reverbOn) {
                reverb = new PresetReverb(0, mediaPlayer.getAudioSessionId());
                reverb.setPreset(PresetReverb.PRESET_MEDIUMHALL);
                reverb.setEnabled(true);
            }
            if (equalizerOn) {
                equalizer = new Equalizer(0, mediaPlayer.getAudioSessionId());
                // Band levels are in millibels, so the band with the highest index is cut by 6 dB.
                short bands = (short) (equalizer.getNumberOfBands() - 1);
                equalizer.setBandLevel(bands, (short) -600);
                equalizer.setEnabled(true);
            }
        }
    }

    /**
     * Playback continues while the index stays at or below lastTrack. Past it, the index moves to
     * firstTrack at position 0 and the service stops, and onDestroy saves that spot.
     */
    public MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mediaPlayer) {
            // Example: with firstTrack 2 and lastTrack 5, finishing track 5 makes the index 6,
            // which resets it to 2.
            trackIndex++;
            if(trackIndex<=lastTrack)
            {
                position = 0;
                playTrack(trackIndex, position);
            }
            else {
                position = 0;
                trackIndex = firstTrack;
                stopSelf();
            }
        }
    };

    public MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        public void onPrepared(MediaPlayer mediaPlayer) {
            // Saving before the start means the stored spot already points at the new track while
            // it plays.
            prefsEditor.putInt("id", trackIndex);
            prefsEditor.putInt("pos", position);
            prefsEditor.commit();
            mediaPlayer.start();
            broadcastIntent.putExtra("smthNew", true);
            sendBroadcast(broadcastIntent);
            startPositionTimer();
            showNotification(trackIndex);
            // playing starts false in onCreate and is set only after this send, so this extra goes
            // out once per service life and carries false.
            if (!playing) {
                broadcastIntent.putExtra("playing", playing);
                sendBroadcast(broadcastIntent);
                playing=true;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) { return null;  }

    @Override
    public void onCreate() {
        super.onCreate();
        playing = false;
        // The session is used only for its token, which ties the notification's MediaStyle to it.
        mediaSession = new MediaSessionCompat(getApplicationContext(), sessionTag);

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // One player is made per service and reused for each track through reset.
        mediaPlayer = new MediaPlayer();

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefsEditor = prefs.edit();

        trackRepo =  new AudioBookLibrary(getApplicationContext());

        try {
            // If reading fails, tracks stays null and the seek receiver ignores requests.
            lastTrack = trackRepo.getLastIndex();
            firstTrack = trackRepo.getOffset();
            tracks = trackRepo.getFilePaths();
        } catch (IllegalAccessException | IllegalArgumentException e) {
            Toast.makeText(this, "can't read last or first track, servise", Toast.LENGTH_LONG).show();
        }

        broadcastIntent = new Intent("com.draritro.ajvengo");

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off; it is held until
        // onDestroy.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "myapp:Nonsleepbook");
        wakeLock.acquire();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // stopPlayback saves the spot and frees the player first; then the descriptor, focus, wake
        // lock, notification and receiver are released.
        stopPlayback();
        if (trackDescriptor != null) {
            try {
                trackDescriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if(focusListener!=null) audioManager.abandonAudioFocus(focusListener);
        // isHeld stops a second release, which would throw.
        if (wakeLock.isHeld()) wakeLock.release();
        // true also removes the notification.
        stopForeground(true);
        unregisterReceiver(seekReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Defaults are effects off, focus on, and track 0 at position 0.
        reverbOn = intent.getBooleanExtra("rever", false);
        audioFocusOn = intent.getBooleanExtra("audiofocus", true);
        virtualizerOn = intent.getBooleanExtra("virtualization", false);
        equalizerOn = intent.getBooleanExtra("equilizer", false);
        trackIndex = intent.getIntExtra("id", 0);
        position = intent.getIntExtra("pos", 0);

        // The order matters: the effects attach to the player's session, and the focus listener
        // must exist before startPlayback requests focus.
        setupEffects();
        registerSeekReceiver();
        createFocusListener();

        startPlayback();

        // The system does not recreate the service if it is killed; a new start must bring its
        // extras again.
        return START_NOT_STICKY;
    }

}
