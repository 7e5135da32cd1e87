// Stand-in for the texture-encoder library's VideoEncoder, written for this project.
package com.texture.encoder;

import android.util.Log;

/**
 * Drains a {@link TextureMovieEncoder} on a worker thread of its own, started by the
 * constructor.
 */
public class VideoEncoder {
    private static final String TAG = "VideoEncoder";

    private final TextureMovieEncoder encoder;
    private final Thread thread;
    private final Object lock = new Object();
    private boolean drainRequested;
    private boolean stopRequested;

    public VideoEncoder(TextureMovieEncoder encoder) {
        this.encoder = encoder;
        thread = new Thread(this::run, "VideoEncoder");
        thread.start();
    }

    /** Asks the worker to drain the encoder; returns at once. */
    public void frameAvailableSoon() {
        synchronized (lock) {
            drainRequested = true;
            lock.notifyAll();
        }
    }

    /**
     * Ends the stream, then releases the encoder and its muxer (both on the worker), and waits
     * for the worker to finish.
     */
    public void stopRecording() {
        synchronized (lock) {
            stopRequested = true;
            lock.notifyAll();
        }

        boolean interrupted = false;
        while (thread.isAlive()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                interrupted = true; // keep waiting: the caller may destroy the input surface next
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    private void run() {
        try {
            while (waitForWork()) {
                encoder.drainEncoder(false);
            }
            encoder.drainEncoder(true);
        } catch (RuntimeException e) {
            Log.e(TAG, "encoder failed, recording ends here", e);
        } finally {
            encoder.release();
        }
    }

    /** Blocks until a drain or stop is requested; true means drain, false means stop. */
    private boolean waitForWork() {
        synchronized (lock) {
            while (!drainRequested && !stopRequested) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    stopRequested = true;
                }
            }
            drainRequested = false;
            return !stopRequested;
        }
    }
}
