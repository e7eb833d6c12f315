/*
 * Client entry point. It registers only MusicStreamClientReceiver, which buffers the chunks of
 * each song, plays a song once its last chunk arrives, and reports back when playback finishes.
 */
package zaltarel;

import zaltarel.networking.MusicStreamClientReceiver;

import net.fabricmc.api.ClientModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Mp3MusicClient implements ClientModInitializer {
    public static final Logger LOGGER = LoggerFactory.getLogger("mp3_music_client");

    @Override
    public void onInitializeClient() {
        LOGGER.info("MP3 Music Client Receiver Initialized!");
        
        // Register music receiver ONLY (no commands)
        MusicStreamClientReceiver.register();
        
        LOGGER.info("Ready to receive music from server!");
    }
}
