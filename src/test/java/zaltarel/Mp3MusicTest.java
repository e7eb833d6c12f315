/*
 * Writes a stream payload and a playback-finished payload into one buffer, back to back, then
 * decodes both in the same order and checks every field.
 */
package zaltarel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.minecraft.class_2540;

class Mp3MusicTest {
    @Test
    void payloadCodecsReadBackWhatTheyWrite() {
        class_2540 buf = new class_2540();
        // The bytes are zero, a positive value and a negative value, so sign handling in the byte
        // array codec is covered.
        Mp3Music.MusicStreamPayload.CODEC.encode(buf, new Mp3Music.MusicStreamPayload("song.mp3_1", new byte[] {0, 7, -1}, true));
        Mp3Music.PlaybackFinishedPayload.CODEC.encode(buf, new Mp3Music.PlaybackFinishedPayload("song.mp3_1"));

        // A fresh buffer over the written bytes reads from the start; the second decode begins
        // where the first one stopped.
        class_2540 read = new class_2540(buf.toByteArray());
        Mp3Music.MusicStreamPayload stream = Mp3Music.MusicStreamPayload.CODEC.decode(read);
        assertEquals("song.mp3_1", stream.songId());
        assertArrayEquals(new byte[] {0, 7, -1}, stream.musicData());
        assertTrue(stream.isLast());
        assertEquals("song.mp3_1", Mp3Music.PlaybackFinishedPayload.CODEC.decode(read).songId());
    }
}
