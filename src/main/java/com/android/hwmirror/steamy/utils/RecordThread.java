/*
 * Runs AudioRecord on its own thread, reading mono 16-bit PCM in blocks and turning each block's
 * loudness into a level. A loud block posts a message to the handler, after which further blows
 * are ignored for two seconds. pause() only clears a volatile flag, so the loop exits after the
 * current read returns, then stops and releases the recorder.
 */
package com.android.hwmirror.steamy.utils;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

/**
 * Listens to the microphone until pause() and reports each blow to the handler as message 1, with
 * arg1 the level in 0..55.
 */
public class RecordThread extends Thread {
    private static final String TAG = "RecordThread";
    private static final int SAMPLE_RATE = 8000;
    // Levels are decibels above this floor, up to 55 for a full-scale signal (about 90 dB).
    private static final int LEVEL_FLOOR_DB = 35;
    private static final int MAX_LEVEL = 55;
    private static final int BLOW_LEVEL = 40;
    private static final long BLOW_INTERVAL_MS = 2000;

    private final Handler mHandler;
    /**
     * Volatile so that run() sees the flag pause() clears from another thread.
     */
    private volatile boolean mIsRun = true;

    public RecordThread(Handler handler) {
        super(TAG);
        mHandler = handler;
    }

    public void pause() {
        mIsRun = false;
    }

    @Override
    public void run() {
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        try {
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                Log.e(TAG, "microphone not initialized");
                return;
            }
            recorder.startRecording();
            // The minimum buffer size is in bytes; each 16-bit sample takes two.
            short[] buffer = new short[bufferSize / 2];
            long quietUntil = 0;
            while (mIsRun) {
                int read = recorder.read(buffer, 0, buffer.length);
                // A negative read is an error code and ends the loop as pause() does.
                if (read < 0) {
                    break;
                }
                int level = level(buffer, read);
                long now = SystemClock.uptimeMillis();
                // Blows within 2000 ms of the last reported one are dropped.
                if (level > BLOW_LEVEL && now >= quietUntil) {
                    quietUntil = now + BLOW_INTERVAL_MS;
                    mHandler.obtainMessage(1, level, 0).sendToTarget();
                }
            }
            recorder.stop();
        } finally {
            recorder.release();
        }
    }

    private static int level(short[] buffer, int count) {
        if (count == 0) {
            return 0;
        }
        double sum = 0;
        for (int i = 0; i < count; i++) {
            sum += buffer[i] * buffer[i];
        }
        // Mean square of the samples in decibels; the +1 keeps silence at 0 dB rather than the log
        // of 0. Example: samples of ±20000 give a mean square of 4e8, about 86 dB, level 51, which
        // is a blow; samples of ±300 give about 49.5 dB, level 14, which is none.
        double db = 10 * Math.log10(sum / count + 1);
        return (int) Math.max(0, Math.min(MAX_LEVEL, db - LEVEL_FLOOR_DB));
    }
}
