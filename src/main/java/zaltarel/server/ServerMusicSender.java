/*
 * Streams an MP3 file from disk to every connected player in 32 KB chunks on one background
 * thread, after a START text message carrying the file name and chunk count, and steps through the
 * playlist held by ServerMusicManager. Each send gets a fresh song id. currentSongId is the shared
 * marker that the send loop, the playback-finished receiver and the scheduled task all check, so
 * clearing or replacing it stops an older send between chunks. When a client reports the current
 * song finished, the next playlist entry is scheduled after a delay and played on the server
 * thread through sendMP3ToAll.
 */
package zaltarel.server;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import zaltarel.Mp3Music;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public class ServerMusicSender {

    /**
     * Chunk size in bytes: a 100,000-byte file gives ceil(100000 / 32768) = 4 chunks, the last
     * holding 1,696 bytes.
     */
    private static final int CHUNK_SIZE = 32768;
    /**
     * Not final because shutdown sets it to null and sendMP3ToAll rebuilds it; its single thread
     * runs one send at a time, in submission order.
     */
    private static ExecutorService SENDER_EXECUTOR = Executors.newSingleThreadExecutor();
    private static final AtomicBoolean isSending = new AtomicBoolean(false);
    /**
     * Id of the song being streamed, or null when stopped; volatile so the sender thread sees a
     * change made on another thread and leaves its loop.
     */
    private static volatile String currentSongId = null;
    private static ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor();
    /**
     * Pending auto-play task; while non-null, later finished reports for the same song schedule
     * nothing.
     */
    private static ScheduledFuture<?> nextSongFuture = null;
    /**
     * Server captured by the latest sendMP3ToAll, used when a finished report schedules the next
     * song.
     */
    private static MinecraftServer currentServer = null;

    public static void init() {
        // Đăng ký receiver cho playback finished
        ServerPlayNetworking.registerGlobalReceiver(Mp3Music.PlaybackFinishedPayload.ID, (payload, context) -> {
            // The reported id is compared with currentSongId, so a report for a replaced or
            // stopped song matches nothing and is dropped.
            String finishedSongId = payload.songId();
            Mp3Music.LOGGER.info("Received playback finished for song: {}", finishedSongId);

            // Đổi lưu ý: Kiểm tra song ID hiện tại
            // Only the first player to finish the song schedules the next one.
            if (currentSongId != null && currentSongId.equals(finishedSongId) && nextSongFuture == null) {
                // One-second pause between the end of playback and the next song.
                scheduleNextSong(currentServer, 1);
            }
        });

        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            // When this count is 0 on a disconnect, music stops and the playlist is cleared.
            if (server.method_3760().method_14574() == 0) {
                stopCurrentMusic(server);
                ServerMusicManager.getInstance().clearPlaylist();
            }
        });
    }

    /**
     * Cancels the pending next song with interruption, stops the scheduler, clears the song id and
     * waits up to 5 seconds for the sender thread; SENDER_EXECUTOR is left null so a later
     * sendMP3ToAll builds a new one.
     */
    public static void shutdown() {
        Mp3Music.LOGGER.info("Shutting down ServerMusicSender...");

        if (nextSongFuture != null) {
            nextSongFuture.cancel(true);
            nextSongFuture = null;
        }

        if (SCHEDULER != null && !SCHEDULER.isShutdown()) {
            SCHEDULER.shutdownNow();
        }

        // Clearing the id makes the send loop's condition fail even if its thread does not react
        // to the interrupt.
        if (currentSongId != null) {
            currentSongId = null;
        }

        if (SENDER_EXECUTOR != null && !SENDER_EXECUTOR.isShutdown()) {
            SENDER_EXECUTOR.shutdownNow();
            try {
                if (!SENDER_EXECUTOR.awaitTermination(5, TimeUnit.SECONDS)) {
                    Mp3Music.LOGGER.warn("Executor did not terminate in time");
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag that awaitTermination cleared.
                Thread.currentThread().interrupt();
            }
            SENDER_EXECUTOR = null;
        }

        isSending.set(false);
    }

    /**
     * Stops whatever is playing (sending STOP to clients), cancels any pending next song, assigns
     * a new id, records the song in the manager, then queues the chunked send and returns at once.
     */
    public static void sendMP3ToAll(MinecraftServer server, Path mp3File) {
        if (mp3File == null || !Files.exists(mp3File)) {
            Mp3Music.LOGGER.error("MP3 file is null or doesn't exist");
            return;
        }

        currentServer = server;
        // stopCurrentMusic also clears the manager's current song, which is set again below.
        stopCurrentMusic(server);

        if (nextSongFuture != null) {
            nextSongFuture.cancel(false);
            nextSongFuture = null;
        }

        // Rebuilds the executor if shutdown has run.
        if (SENDER_EXECUTOR == null || SENDER_EXECUTOR.isShutdown()) {
            SENDER_EXECUTOR = Executors.newSingleThreadExecutor();
        }

        // The millisecond suffix gives a replay of the same file a new id, such as
        // "song.mp3_123456", so stale finished reports for the earlier play are ignored.
        final String newSongId = mp3File.getFileName().toString() + "_" + System.currentTimeMillis();
        currentSongId = newSongId;
        ServerMusicManager.getInstance().setCurrentSong(mp3File);

        CompletableFuture.runAsync(() -> {
            isSending.set(true);
            try {
                long fileSize = Files.size(mp3File);
                // A 0-byte file gives 0 chunks, so only the START message is sent.
                int totalChunks = (int) Math.ceil(fileSize / (double) CHUNK_SIZE);
                Mp3Music.LOGGER.info("Starting to send MP3: {} ({} bytes, {} chunks)",
                        mp3File.getFileName(), fileSize, totalChunks);

                byte[] startSignal = ("START:" + mp3File.getFileName() + ":" + totalChunks).getBytes();
                broadcastToAll(server, new Mp3Music.MusicStreamPayload(newSongId, startSignal, false));
                Thread.sleep(50);

                try (FileInputStream fis = new FileInputStream(mp3File.toFile())) {
                    byte[] buffer = new byte[CHUNK_SIZE];
                    int bytesRead;
                    int chunkNum = 0;

                    // Ends at end of file or as soon as currentSongId no longer equals this send's
                    // id, so a stop or a newer send cuts this one off between chunks.
                    while ((bytesRead = fis.read(buffer)) > 0 && currentSongId != null && currentSongId.equals(newSongId)) {
                        // The read buffer is reused, so each payload gets its own array of exactly
                        // bytesRead bytes.
                        byte[] chunk = new byte[bytesRead];
                        System.arraycopy(buffer, 0, chunk, 0, bytesRead);

                        // For a file of exactly 65,536 bytes both chunks are full, so only the
                        // index test (chunkNum == 1 == totalChunks - 1) marks the second as last.
                        boolean isLast = (bytesRead < CHUNK_SIZE || chunkNum == totalChunks - 1);
                        Mp3Music.MusicStreamPayload payload = new Mp3Music.MusicStreamPayload(newSongId, chunk, isLast);
                        broadcastToAll(server, payload);

                        chunkNum++;
                        // A 10 ms pause after every 50 chunks, i.e. every 1,638,400 bytes.
                        if (chunkNum % 50 == 0) {
                            Thread.sleep(10);
                        }
                    }

                    if (currentSongId != null && currentSongId.equals(newSongId)) {
                        Mp3Music.LOGGER.info("Finished sending MP3: {} ({} chunks sent)", mp3File.getFileName(), chunkNum);
                        Mp3Music.LOGGER.info("Waiting for client playback finished signal...");
                    }
                }
            } catch (IOException | InterruptedException e) {
                Mp3Music.LOGGER.error("Error sending MP3 file", e);
                // On a read error or interruption the manager's current song is cleared, but
                // clients receive no STOP.
                ServerMusicManager.getInstance().clearCurrentSongOnly();
            } finally {
                // Only the send that is still current, or a stopped one, clears the flag, so a
                // replaced send cannot reset the flag of its successor.
                if (currentSongId == null || currentSongId.equals(newSongId)) {
                    isSending.set(false);
                }
            }
        }, SENDER_EXECUTOR);
    }

    /**
     * Replaces any pending task, rebuilds the scheduler if needed and fetches the next entry now,
     * not when the task fires; nothing is scheduled without both an entry and an active playlist.
     */
    private static void scheduleNextSong(MinecraftServer server, long delaySeconds) {
        Mp3Music.LOGGER.info("=== SCHEDULING NEXT SONG IN {} SECONDS ===", delaySeconds);
        
        if (nextSongFuture != null) {
            nextSongFuture.cancel(false);
            nextSongFuture = null;
        }

        // shutdown() stops the scheduler, so a later server needs a new one.
        if (SCHEDULER.isShutdown()) {
            SCHEDULER = Executors.newSingleThreadScheduledExecutor();
        }

        Path nextSong = ServerMusicManager.getInstance().getNextInPlaylist();
        Mp3Music.LOGGER.info("Next song from playlist: {}", nextSong);
        
        if (nextSong != null && ServerMusicManager.getInstance().hasPlaylist()) {
            nextSongFuture = SCHEDULER.schedule(() -> {
                Mp3Music.LOGGER.info("=== EXECUTING SCHEDULED TASK ===");
                // A null currentSongId here means music was stopped during the delay, so nothing
                // plays.
                if (server != null && !server.method_16043() && currentSongId != null) {
                    String songName = nextSong.getFileName().toString();
                    Mp3Music.LOGGER.info("Auto-playing next song: {}", songName);
                    
                    // Hands sendMP3ToAll to the server's own thread instead of running it on the
                    // scheduler thread.
                    server.execute(() -> {
                        sendMP3ToAll(server, nextSong);
                    });
                } else {
                    Mp3Music.LOGGER.info("Not playing next song - server stopping or no active song");
                }
            }, delaySeconds, TimeUnit.SECONDS);
            
            Mp3Music.LOGGER.info("Next song scheduled in {} seconds", delaySeconds);
        } else {
            Mp3Music.LOGGER.info("No next song or no playlist active");
        }
    }

    /**
     * Sends the payload to each non-null player in the list; with no server or no list it does
     * nothing.
     */
    private static void broadcastToAll(MinecraftServer server, Mp3Music.MusicStreamPayload payload) {
        if (server == null || server.method_3760() == null) {
            return;
        }

        for (class_3222 player : server.method_3760().method_14571()) {
            if (player != null) {
                ServerPlayNetworking.send(player, payload);
            }
        }
    }

    /**
     * The id is cleared first so a running send exits its loop; STOP (empty id, isLast true) goes
     * out only if something was playing, and the playlist is kept, unlike stopMusicForAll.
     */
    private static void stopCurrentMusic(MinecraftServer server) {
        String oldSongId = currentSongId;
        currentSongId = null;
        
        if (oldSongId != null && server != null) {
            byte[] stopSignal = "STOP".getBytes();
            for (class_3222 player : server.method_3760().method_14571()) {
                if (player != null) {
                    ServerPlayNetworking.send(player, new Mp3Music.MusicStreamPayload("", stopSignal, true));
                }
            }
            Mp3Music.LOGGER.info("Sent stop signal to all players (stopped song: {})", oldSongId);
        }
        
        if (nextSongFuture != null) {
            // Unlike sendMP3ToAll, this cancel interrupts a task that is already running.
            nextSongFuture.cancel(true);
            nextSongFuture = null;
            Mp3Music.LOGGER.info("Cancelled scheduled next song");
        }
        
        ServerMusicManager.getInstance().clearCurrentSongOnly();
    }

    public static void stopMusicForAll(MinecraftServer server) {
        stopCurrentMusic(server);
        // With the playlist empty, the DISCONNECT hook and later finished reports have no entry to
        // auto-play.
        ServerMusicManager.getInstance().clearPlaylist();
    }

    /**
     * True while a send task runs; a replaced send leaves the flag to its successor, as the
     * finally block shows.
     */
    public static boolean isCurrentlySending() {
        return isSending.get();
    }
}
