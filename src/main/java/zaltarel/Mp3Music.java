/*
 * Sets up the server side of the mod: it defines the two network payloads and their codecs,
 * registers them, registers the /mp3 commands, initializes ServerMusicSender, and arranges for
 * ServerMusicSender.shutdown to run when the server stops. Each setup step has its own try block,
 * so a failure is printed and the later steps still run. MusicStreamPayload carries songs to
 * clients in chunks, and isLast marks the final chunk. PlaybackFinishedPayload lets a client
 * report that a song ended.
 */
package zaltarel;

import zaltarel.server.ServerMusicCommands;
import zaltarel.server.ServerMusicSender;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Mp3Music implements ModInitializer {
    public static final String MOD_ID = "mp3_music";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    // Packet for streaming music data
    public record MusicStreamPayload(String songId, byte[] musicData, boolean isLast) implements class_8710 {
        /**
         * The identifier is built from MOD_ID and "stream_music". The same ID object is used for
         * both send directions.
         */
        public static final class_8710.class_9154<MusicStreamPayload> ID =
            new class_8710.class_9154<>(class_2960.method_60655(MOD_ID, "stream_music"));

        /**
         * The writer and the reader must handle the fields in the same order: songId, then
         * musicData, then isLast. Reordering only one side would misread every packet.
         */
        public static final class_9139<class_2540, MusicStreamPayload> CODEC =
            class_9139.method_56438((value, buf) -> {
                buf.method_10814(value.songId);
                buf.method_10813(value.musicData);
                buf.method_52964(value.isLast);
            }, buf -> new MusicStreamPayload(
                buf.method_19772(),
                buf.method_10795(),
                buf.readBoolean()
            ));

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return ID;
        }
    }

    // Packet: client tells server the song finished
    public record PlaybackFinishedPayload(String songId) implements class_8710 {
        public static final class_8710.class_9154<PlaybackFinishedPayload> ID =
            new class_8710.class_9154<>(class_2960.method_60655(MOD_ID, "playback_finished"));

        /**
         * Only songId crosses the wire, so the writer and the reader each handle a single field.
         */
        public static final class_9139<class_2540, PlaybackFinishedPayload> CODEC =
            class_9139.method_56438((value, buf) -> {
                buf.method_10814(value.songId);
            }, buf -> new PlaybackFinishedPayload(
                buf.method_19772()
            ));

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return ID;
        }
    }

    @Override
    public void onInitialize() {
        System.out.println("==========================================");
        System.out.println("SERVER-SIDE MP3 MUSIC MOD INITIALIZING...");
        System.out.println("==========================================");

        // Register payloads FIRST
        try {
            // The stream payload is registered for both directions. The finished payload is
            // registered only client-to-server, because only the client receiver sends it.
            PayloadTypeRegistry.playC2S().register(MusicStreamPayload.ID, MusicStreamPayload.CODEC);
            PayloadTypeRegistry.playS2C().register(MusicStreamPayload.ID, MusicStreamPayload.CODEC);
            PayloadTypeRegistry.playC2S().register(PlaybackFinishedPayload.ID, PlaybackFinishedPayload.CODEC);
            System.out.println("✓ Networking payloads registered");
        } catch (Exception e) {
            System.out.println("✗ Failed to register networking payloads");
            e.printStackTrace();
        }

        // Register commands
        try {
            ServerMusicCommands.register();
            System.out.println("✓ Server commands registered");
            System.out.println("✓ Use /mp3 for music control");
        } catch (Exception e) {
            System.out.println("✗ Failed to register server commands");
            e.printStackTrace();
        }

        // Initialize server music sender
        try {
            ServerMusicSender.init();
            System.out.println("✓ ServerMusicSender initialized");
        } catch (Exception e) {
            System.out.println("✗ Failed to initialize ServerMusicSender");
            e.printStackTrace();
        }
        // Release resources when the server stops
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            // This runs on the server's stopping event, so the sender is released before the
            // server finishes shutting down.
            LOGGER.info("MP3 Mod: Server stopping, cleaning up resources...");
            ServerMusicSender.shutdown();
            LOGGER.info("MP3 Mod: Cleanup complete.");
        });

        // JVM shutdown hook as backup
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // The hook runs on its own thread at JVM exit. ServerMusicSender.shutdown can
            // therefore be reached twice, once from this hook and once from SERVER_STOPPING.
            LOGGER.info("MP3 Mod: Shutdown hook triggered");
            ServerMusicSender.shutdown();
        }));

        System.out.println("==========================================");
    }
}
