package zaltarel.networking;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import zaltarel.Mp3Music;
import zaltarel.util.Mp3Player;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1142;
import net.minecraft.class_310;
import net.minecraft.class_3419;

/**
 * Client-side assembler. It collects stream chunks in memory per song ID and passes the whole file
 * to Mp3Player after the last chunk. Only one song is buffered at a time.
 */
public class MusicStreamClientReceiver {
    // Buffers to hold incoming songs, keyed by their ID
    private static final Map<String, ByteArrayOutputStream> songStreams = new HashMap<>();
    /**
     * ID of the song being buffered. Null means the next chunk starts a new buffer.
     */
    private static final AtomicReference<String> currentSongId = new AtomicReference<>(null);
    
    // Minecraft music volume control
    private static double originalMusicVolume = 1.0;
    private static boolean isMinecraftMusicMuted = false;

    public static void register() {
        // Only listen for the stream packet. Commands are handled by the server.
        ClientPlayNetworking.registerGlobalReceiver(Mp3Music.MusicStreamPayload.ID, (payload, context) -> {
            String songId = payload.songId();
            byte[] musicChunk = payload.musicData();
            boolean isLast = payload.isLast();
            
            // All buffer and mute state is read and changed inside execute, so the plain HashMap
            // and static fields are only touched from the client thread.
            context.client().execute(() -> {
                try {
                    Mp3Music.LOGGER.info("[CLIENT] Received packet - SongID: '{}', Size: {} bytes, IsLast: {}",
                        songId, musicChunk.length, isLast);
                    
                  // Check for stop signal
if (songId.isEmpty() && musicChunk.length == 4) {
    // This is a control message: an empty song ID with exactly the four bytes STOP. It is checked
    // first so it is never buffered as audio.
    String stopCheck = new String(musicChunk);
    if (stopCheck.equals("STOP")) {
        Mp3Music.LOGGER.info("[CLIENT] Received STOP signal");
        Mp3Player.getInstance().stopPlayback();
        songStreams.clear();
        currentSongId.set(null);
        
        // Resume Minecraft music
        resumeMinecraftMusic();
        return; // Must return here to avoid processing STOP as audio data
    }
}
                    
                    // Check for new song start chunk - FORCES STOP of any existing song
                    if (musicChunk.length > 0) {
                        String chunkStr = new String(musicChunk);
                        if (chunkStr.startsWith("START:")) {
                            // A marker like "START:name:12" gives parts[1] = "name" and parts[2] =
                            // 12, and the count is only logged. A name containing ':' is cut at
                            // the first colon. A non-numeric count throws into the catch below.
                            // Markers with fewer than three parts are buffered as audio.
                            String[] parts = chunkStr.split(":");
                            if (parts.length >= 3) {
                                String songName = parts[1];
                                int totalChunks = Integer.parseInt(parts[2]);
                                Mp3Music.LOGGER.info("[CLIENT] Starting new song: '{}' ({} chunks)", 
                                    songName, totalChunks);
                                
                                // FORCE STOP any current playback
                                Mp3Player.getInstance().stopPlayback();
                                songStreams.clear();
                                currentSongId.set(null);
                                
                                // Wait a moment for clean shutdown
                                try { Thread.sleep(200); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
                                
                                // Start new song buffer
                                currentSongId.set(songId);
                                // The buffer starts empty, and the marker text is never written
                                // into it.
                                ByteArrayOutputStream newStream = new ByteArrayOutputStream();
                                songStreams.put(songId, newStream);
                                
                                // Stop Minecraft music
                                stopMinecraftMusic();
                                
                                return; // Don't process START message as audio data
                            }
                        }
                    }
                    
                  
                    // Check if this is a NEW song (no current song or different songId) - FORCES STOP
                    String currentId = currentSongId.get();
                    // A chunk with a different ID discards the previous partial song. Two songs
                    // sent interleaved therefore cannot both be assembled.
                    if (currentId == null || !currentId.equals(songId)) {
                        Mp3Music.LOGGER.info("[CLIENT] New song detected: '{}' (previous: '{}')", 
                            songId, currentId);
                        
                        // FORCE STOP any current playback
                        Mp3Player.getInstance().stopPlayback();
                        
                        // Wait a moment for clean shutdown
                        try { Thread.sleep(200); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
                        
                        // Clear OLD stream, start NEW one
                        songStreams.clear();
                        
                        // Set new song ID and create new stream
                        currentSongId.set(songId);
                        ByteArrayOutputStream newStream = new ByteArrayOutputStream();
                        songStreams.put(songId, newStream);
                        
                        // Stop Minecraft music
                        stopMinecraftMusic();
                    }
                    
                  // Get or create the stream buffer for this song
ByteArrayOutputStream stream = songStreams.get(songId);
// This fallback covers the map and currentSongId disagreeing, so the write below always has a
// buffer.
if (stream == null) {
    Mp3Music.LOGGER.warn("[CLIENT] Stream was null for songId: '{}'. Creating new.", songId);
    stream = new ByteArrayOutputStream();
    songStreams.put(songId, stream);
}
                    
                    // Add the received audio chunk to this song's buffer
                    stream.write(musicChunk);

                    // If this was the last chunk for the song, play the entire buffer
                    if (isLast) {
                        // Playback starts only once the final chunk has arrived, with the whole
                        // file in memory.
                        byte[] fullData = stream.toByteArray();
                        Mp3Music.LOGGER.info("[CLIENT] Playing complete song: '{}' ({} bytes)", 
                            songId, fullData.length);
                        
                        // Use Mp3Player to play the in-memory data
                        Mp3Player.getInstance().playMp3(fullData, () -> {
                            // On finish, notify the server
                            sendPlaybackFinished(songId);
                        });
                        
                        // Clean up for the next song
                        songStreams.remove(songId);
                        // Resetting the ID makes the next chunk start a fresh buffer, even if it
                        // has the same ID. Minecraft music stays muted here, and only the STOP
                        // signal restores it.
                        currentSongId.set(null);
                    }
                } catch (Exception e) {
                    // Any failure, including a bad START count, discards every partial song.
                    Mp3Music.LOGGER.error("[CLIENT] Failed to process music chunk", e);
                    // Cleanup on error
                    songStreams.clear();
                    currentSongId.set(null);
                }
            });
        });

        Mp3Music.LOGGER.info("[CLIENT] Music Stream Receiver registered.");
    }

    private static void sendPlaybackFinished(String songId) {
        class_310 client = class_310.method_1551();
        // With no client, or when method_1562 returns null, the notice is dropped and not retried.
        if (client != null && client.method_1562() != null) {
            ClientPlayNetworking.send(new Mp3Music.PlaybackFinishedPayload(songId));
            Mp3Music.LOGGER.info("[CLIENT] Sent playback finished message for song: {}", songId);
        }
    }
    
    // Minecraft music control methods
    private static void stopMinecraftMusic() {
        class_310 client = class_310.method_1551();
        if (client != null) {
            class_1142 musicTracker = client.method_1538();
            if (musicTracker != null) {
                musicTracker.method_4859(); // Stop current music immediately
            }
            
            // Mute Minecraft music by setting volume to 0
            if (!isMinecraftMusicMuted) {
                // The volume is saved only on the first mute. A later song arriving while muted
                // therefore does not overwrite the saved value with 0.
                originalMusicVolume = client.field_1690.method_71978(class_3419.field_15253);
                client.field_1690.method_45578(class_3419.field_15253).method_41748(0.0);
                isMinecraftMusicMuted = true;
                Mp3Music.LOGGER.info("[CLIENT] Muted Minecraft music");
            }
        }
    }
    
    /**
     * This restores the saved volume only if stopMinecraftMusic muted it. A second call does
     * nothing.
     */
    private static void resumeMinecraftMusic() {
        class_310 client = class_310.method_1551();
        if (client != null && isMinecraftMusicMuted) {
            // Restore music volume
            client.field_1690.method_45578(class_3419.field_15253).method_41748(originalMusicVolume);
            isMinecraftMusicMuted = false;
            Mp3Music.LOGGER.info("[CLIENT] Restored Minecraft music volume to {}", originalMusicVolume);
        }
    }
}
