/*
 * Plays queued camera audio on a daemon thread that owns its AudioTrack. AudioPlayStart creates
 * and starts the track, then starts the thread. The thread polls the buffer and writes each chunk
 * until the thread field no longer names it, then stops and releases the track itself. Start and
 * stop are synchronized, and the volatile field is the only state the two threads share.
 */
package org.dorbezo.ismcv.vstarcam;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays the PCM chunks queued in a CustomBuffer through a streaming AudioTrack, on its own
 * thread. The camera sends 8000 Hz mono 16-bit PCM.
 */
public class AudioPlayer {

    private static final int SAMPLE_RATE = 8000;
    private static final int CHANNELS = AudioFormat.CHANNEL_OUT_MONO;
    private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;

    private final CustomBuffer buffer;

    /**
     * The current play thread, null while stopped; a thread that is no longer this one ends its
     * loop.
     */
    private volatile Thread thread;

    public AudioPlayer(CustomBuffer buffer) {
        this.buffer = buffer;
    }

    public boolean isAudioPlaying() {
        return thread != null;
    }

    /**
     * Opens the track and starts the play thread. Gives false when the track cannot be opened.
     */
    @SuppressWarnings("deprecation")
    public synchronized boolean AudioPlayStart() {
        // A second start while playing keeps the running thread and reports success.
        if (thread != null) {
            return true;
        }
        // At 8000 Hz, mono and 16-bit, the stream is 16000 bytes a second, so the 3200-byte floor
        // holds at least 200 ms.
        int size = Math.max(AudioTrack.getMinBufferSize(SAMPLE_RATE, CHANNELS, ENCODING), 3200);
        final AudioTrack track;
        try {
            track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, CHANNELS, ENCODING, size,
                    AudioTrack.MODE_STREAM);
            if (track.getState() != AudioTrack.STATE_INITIALIZED) {
                track.release();
                return false;
            }
            track.play();
        } catch (RuntimeException e) {
            e.printStackTrace();
            return false;
        }
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                play(track);
            }
        }, "AudioPlayer");
        t.setDaemon(true);
        // The field is set before start so that the loop's first check sees its own thread; if it
        // were set after, the loop could end at once.
        thread = t;
        t.start();
        return true;
    }

    /**
     * Ends the play thread, which stops and releases its track.
     */
    public synchronized void AudioPlayStop() {
        Thread t = thread;
        // Clearing the field first ends the loop at its next check, even if the interrupt lands
        // during a write rather than during the sleep.
        thread = null;
        if (t != null) {
            t.interrupt();
            try {
                t.join(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void play(AudioTrack track) {
        try {
            while (thread == Thread.currentThread()) {
                CustomBufferData chunk = buffer.RemoveData();
                if (chunk == null || chunk.data == null) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        break;
                    }
                    continue;
                }
                int len = chunk.data.length;
                // A head length shorter than the data limits the write: 640 bytes of data with a
                // head length of 320 writes 320. Otherwise the whole array goes out.
                if (chunk.head != null && chunk.head.length >= 0 && chunk.head.length < len) {
                    len = chunk.head.length;
                }
                track.write(chunk.data, 0, len);
            }
        } finally {
            try {
                track.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            track.release();
        }
    }
}
