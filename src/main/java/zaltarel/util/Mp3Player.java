/*
 * Decodes a whole MP3 held in memory with the JLayer decoder and plays it as 16-bit little-endian
 * PCM through a Java Sound line on one daemon thread. playMp3 stops earlier playback, resets the
 * stop flag, stores the finish callback and queues decoding. playMp3Data reads frames until the
 * flag is set or the stream ends, while stopPlayback sets the flag and closes the line from the
 * caller's thread. The callback runs only when no stop was requested after playback began.
 */
package zaltarel.util;

import java.io.ByteArrayInputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

import zaltarel.Mp3Music;

public class Mp3Player {
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static Mp3Player INSTANCE;
    private ExecutorService playbackExecutor;
    private final AtomicBoolean isPlaying = new AtomicBoolean(false);
    /**
     * Set by stopPlayback on the caller's thread and read by the decoding loop before each frame.
     */
    private volatile boolean shouldStop = false;
    /**
     * Shared between the decoding thread and closeAudioLine, which may run on another thread.
     */
    private SourceDataLine audioLine;
    private Runnable onPlaybackFinishedCallback = null;

    private Mp3Player() {
        // Daemon, so this thread does not keep the JVM alive; one thread means playbacks never
        // overlap.
        playbackExecutor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "MP3-Player-Thread");
            t.setDaemon(true);
            t.setPriority(Thread.MAX_PRIORITY);
            return t;
        });
    }

    public static Mp3Player getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new Mp3Player();
        }
        return INSTANCE;
    }

    /**
     * Null or empty data is ignored and leaves current playback running; otherwise the call blocks
     * about 300 ms (200 in stopPlayback plus 100 here) before queueing.
     */
    public void playMp3(byte[] mp3Data, Runnable onFinished) {
        if (mp3Data == null || mp3Data.length == 0) {
            Mp3Music.LOGGER.warn("[MP3Player] No data to play");
            return;
        }

        stopPlayback();

        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        // Reset after playMp3's own stopPlayback call, so only a later stop ends this playback.
        shouldStop = false;

        // Lưu callback để gọi khi playback kết thúc
        onPlaybackFinishedCallback = onFinished;

        Mp3Music.LOGGER.info("[MP3Player] Starting playback of {} bytes", mp3Data.length);

        // Queued behind any earlier playback task that has not yet returned.
        playbackExecutor.submit(() -> {
            try {
                playMp3Data(mp3Data);
            } catch (Exception e) {
                Mp3Music.LOGGER.error("[MP3Player] Error during playback", e);
            } finally {
                // Gọi callback khi playback kết thúc, trừ khi bị dừng
                if (onPlaybackFinishedCallback != null && !shouldStop) {
                    try {
                        onPlaybackFinishedCallback.run();
                    } catch (Exception e) {
                        Mp3Music.LOGGER.error("[MP3Player] Error in playback finished callback", e);
                    }
                }
                onPlaybackFinishedCallback = null;
            }
        });
    }

    /**
     * Sample rate and channel count come from the first frame only; a null first header or an
     * unsupported format returns early.
     */
    private void playMp3Data(byte[] mp3Data) {
        ByteArrayInputStream bais = new ByteArrayInputStream(mp3Data);
        Bitstream bitstream = new Bitstream(bais);
        Decoder decoder = new Decoder();

        isPlaying.set(true);

        try {
            Header header = bitstream.readFrame();
            if (header == null) {
                Mp3Music.LOGGER.error("[MP3Player] No MP3 frames found");
                return;
            }

            // Single-channel frames give 1 channel, every other mode gives 2.
            int channels = (header.mode() == Header.SINGLE_CHANNEL) ? 1 : 2;
            AudioFormat format = new AudioFormat(
                header.frequency(),
                16,
                channels,
                true,
                false
            );

            DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);
            if (!AudioSystem.isLineSupported(info)) {
                Mp3Music.LOGGER.error("[MP3Player] Audio format not supported: {} Hz, {} ch",
                    header.frequency(), channels);
                return;
            }

            // Closes any line left from earlier playback before opening a new one.
            closeAudioLine();

            audioLine = (SourceDataLine) AudioSystem.getLine(info);
            audioLine.open(format);
            audioLine.start();

            Mp3Music.LOGGER.info("[MP3Player] Audio opened: {} Hz, {} ch",
                header.frequency(), channels);

            // Each pass decodes one frame, writes its PCM, releases the frame and reads the next;
            // readFrame returning null ends the loop.
            while (!shouldStop && header != null) {
                try {
                    SampleBuffer buffer = (SampleBuffer) decoder.decodeFrame(header, bitstream);
                    short[] samples = buffer.getBuffer();

                    // Chuyển mẫu 16-bit sang byte little-endian
                    byte[] pcmBytes = new byte[buffer.getBufferLength() * 2];
                    // Sample -2 (0xFFFE) becomes bytes 0xFE then 0xFF, matching the little-endian
                    // format opened above.
                    for (int i = 0; i < buffer.getBufferLength(); i++) {
                        pcmBytes[i * 2] = (byte) (samples[i] & 0xFF);
                        pcmBytes[i * 2 + 1] = (byte) ((samples[i] >> 8) & 0xFF);
                    }

                    // stopPlayback may close the line from another thread; the write is skipped
                    // and the loop exits on its next flag check.
                    if (audioLine != null && audioLine.isOpen()) {
                        audioLine.write(pcmBytes, 0, pcmBytes.length);
                    }

                    bitstream.closeFrame();
                    header = bitstream.readFrame();
                } catch (Exception e) {
                    Mp3Music.LOGGER.error("[MP3Player] Error decoding frame", e);
                    // One undecodable frame ends the whole playback.
                    break;
                }
            }

        } catch (Exception e) {
            Mp3Music.LOGGER.error("[MP3Player] Playback error", e);
        } finally {
            try {
                bitstream.close();
            } catch (Exception e) {}

            closeAudioLine();
            isPlaying.set(false);

            Mp3Music.LOGGER.info("[MP3Player] Playback finished");
        }
    }

    /**
     * Synchronized so the decoding thread and stopPlayback cannot close the same line at once; the
     * field is always reset to null.
     */
    private synchronized void closeAudioLine() {
        if (audioLine != null) {
            try {
                if (audioLine.isOpen()) {
                    audioLine.stop();
                    audioLine.close();
                }
            } catch (Exception e) {
                Mp3Music.LOGGER.error("[MP3Player] Error closing audio line", e);
            } finally {
                audioLine = null;
            }
        }
    }

    /**
     * The 200 ms wait gives the decoding loop time to see the flag; clearing the callback stops a
     * finishing task from calling it.
     */
    public void stopPlayback() {
        shouldStop = true;

        closeAudioLine();

        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        isPlaying.set(false);
        onPlaybackFinishedCallback = null;
    }

    public boolean isPlaying() {
        return isPlaying.get();
    }

    /**
     * Stops playback, then interrupts the playback thread with shutdownNow.
     */
    public void shutdown() {
        stopPlayback();
        if (playbackExecutor != null) {
            playbackExecutor.shutdownNow();
        }
    }
}
