/*
 * Runs the mod end to end through one HostConsole whose run directory holds three copied songs,
 * and judges the outcome from the text the mod writes to System.err, which is mirrored into a
 * shared log buffer. Most tests note the log length first and search only from there, so output of
 * earlier tests cannot satisfy them. The tests run in a fixed order and depend on each other: all
 * share the song list read from /mp3 list at start-up, the player is disconnected in the sixth
 * test, the server is stopped in the seventh, and the eighth builds a new console in the same
 * process. Waiting is done by polling with a 15 second limit rather than by callbacks.
 */
package zaltarel;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import host.HostConsole;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_310;
import net.minecraft.class_3419;
import zaltarel.server.ServerMusicSender;
import zaltarel.util.Mp3Player;

/**
 * Playback through the host: one connected client, the sound line going to target/sound.raw. What
 * the server and the client did is read from the mod's log.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PlaybackTest {
    static final Path SOUND = Path.of("target/sound.raw");
    /**
     * Appended from whatever thread writes to System.err while the test thread searches it; it
     * only grows, so a length noted earlier stays a valid start offset.
     */
    static final StringBuffer log = new StringBuffer();

    @TempDir
    static Path runDirectory;
    static HostConsole host;
    /**
     * Song names in the order the listing prints them, so index 0 is what /mp3 play 1 plays.
     */
    static final List<String> songs = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        PrintStream err = System.err;
        // Every byte written to System.err still reaches the original stream as well as the log.
        System.setErr(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                // Routed through the array form so single bytes are logged and passed on the same
                // way.
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] bytes, int offset, int length) {
                log.append(new String(bytes, offset, length, StandardCharsets.UTF_8));
                err.write(bytes, offset, length);
            }
        }, true));

        Path music = Files.createDirectories(runDirectory.resolve("music"));
        for (String name : List.of("alpha.mp3", "bravo.mp3", "charlie.mp3")) {
            Files.copy(Path.of("src/test/resources/songs", name), music.resolve(name));
        }
        host = new HostConsole(runDirectory);
        // A relative folder resolves against the run directory, so this selects the copied songs.
        run("mp3 folder music");
        for (String line : run("mp3 list")) {
            if (line.contains(" (Type: /mp3 play ")) {
                // A listing line has the song name after its first space and before " (Type"; for
                // "2. bravo.mp3 (Type: /mp3 play ..." this takes "bravo.mp3", and a name with
                // spaces stays whole.
                songs.add(line.substring(line.indexOf(' ') + 1, line.indexOf(" (Type")));
            }
        }
    }

    static List<String> run(String line) throws Exception {
        return host.run(line, HostConsole.OPERATOR);
    }

    static double musicVolume() {
        // The client's volume for the music sound category; the tests expect 0.0 while a song
        // plays and 1.0 once playback is stopped.
        return class_310.method_1551().field_1690.method_71978(class_3419.field_15253);
    }

    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        // The condition is checked before the deadline, so one that already holds returns at once.
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    static void awaitLog(int from, String text) throws InterruptedException {
        await(text, () -> log.indexOf(text, from) >= 0);
    }

    /** The rest of the first whole log line after from that holds text. */
    static String awaitLineAfter(int from, String text) throws InterruptedException {
        // Waits for the newline as well, so a line still being written is never cut short; a log
        // line "Received playback finished for song: alpha.mp3_3" followed by a newline yields
        // "alpha.mp3_3".
        await(text, () -> log.indexOf(text, from) >= 0 && log.indexOf("\n", log.indexOf(text, from)) >= 0);
        int at = log.indexOf(text, from) + text.length();
        return log.substring(at, log.indexOf("\n", at));
    }

    @Test
    @Order(1)
    void playByNumberAndByNameReachesTheClientAndTheSoundLine() throws Exception {
        Files.deleteIfExists(SOUND);
        int from = log.length();
        String first = songs.get(0);
        assertEquals(List.of("Playing to all players: " + first), run("mp3 play 1"));
        // The id sent to clients is the file name plus an underscore and a number, so only that
        // prefix is matched.
        awaitLog(from, "Received playback finished for song: " + first + "_");
        long size = Files.size(runDirectory.resolve("music").resolve(first));
        // The server reports the whole file's byte count, so the logged size must equal the size
        // on disk.
        assertTrue(Pattern.compile("Playing complete song: '" + Pattern.quote(first) + "_\\d+' \\(" + size + " bytes\\)")
                .matcher(log.substring(from)).find());
        // Checked after the finish notice has reached the server, so the music volume has not been
        // restored at this point.
        assertEquals(0.0, musicVolume());

        // Reads the raw sound as 16-bit little-endian samples and counts the ones that are not
        // zero.
        ByteBuffer pcm = ByteBuffer.wrap(Files.readAllBytes(SOUND)).order(ByteOrder.LITTLE_ENDIAN);
        int sounding = 0;
        while (pcm.remaining() >= 2) {
            sounding += pcm.getShort() != 0 ? 1 : 0;
        }
        // 12000 sounding samples is 0.75 s at 16 kHz. The size bound below is 1.5 times the
        // expected PCM length: a 30000-byte file gives 30000 * 32000 / 3000 = 320000, times 3 / 2
        // = 480000 bytes, and multiplying before dividing keeps the long arithmetic from
        // truncating early.
        assertTrue(sounding > 12000, "samples that are not silence: " + sounding);
        // The songs are 24 kbit/s (3000 bytes a second) and play as 16 kHz mono, 32000 bytes a second.
        assertTrue(Files.size(SOUND) < size * 32000 / 3000 * 3 / 2, "sound bytes: " + Files.size(SOUND));

        from = log.length();
        // The same play command also takes a file name instead of a number.
        assertEquals(List.of("Playing to all players: " + songs.get(2)), run("mp3 play " + songs.get(2)));
        awaitLog(from, "Received playback finished for song: " + songs.get(2) + "_");
    }

    @Test
    @Order(2)
    void random1PlaysTheFirstSongThenTheSecondOnItsOwnEvenWhenTwoPlayersFinishIt() throws Exception {
        int from = log.length();
        assertEquals("Started sequential playlist: " + songs.get(0), run("mp3 random1").get(0));
        // The id the client finished, such as "alpha.mp3_5", reused below as the second finish
        // notice.
        String finished = awaitLineAfter(from, "Received playback finished for song: ");
        assertTrue(finished.startsWith(songs.get(0) + "_"), finished);
        // A second player's client finishing the same song.
        ClientPlayNetworking.send(new Mp3Music.PlaybackFinishedPayload(finished));
        // The first auto-advance line after the start must name the second song, not the third.
        assertEquals(songs.get(1), awaitLineAfter(from, "Auto-playing next song: "));
        awaitLog(from, "Playing complete song: '" + songs.get(1) + "_");
        // Leaves no playlist behind for the next test.
        run("mp3 stop");
    }

    @Test
    @Order(3)
    void random2PlaysFromAShuffledCopy() throws Exception {
        int from = log.length();
        String started = run("mp3 random2").get(0);
        assertTrue(started.startsWith("Started shuffled playlist: "), started);
        // Element 4 of the status output is the playlist line; right after starting it shows song
        // 1 of 3, shuffled, with looping on.
        assertEquals("Playlist: Playlist: 1/3 songs (shuffled) [LOOP: ON]", run("mp3 status").get(4));
        awaitLog(from, "Playing complete song: '" + started.substring("Started shuffled playlist: ".length()) + "_");
        run("mp3 stop");
    }

    @Test
    @Order(4)
    void nextFollowsThePlaylistElseTheFolderOrderWrapping() throws Exception {
        run("mp3 random1");
        // While a playlist is active, next moves to its second entry.
        assertEquals("Playing next song: " + songs.get(1), run("mp3 next").get(0));
        run("mp3 stop");
        // With the playlist cleared by stop, next walks the folder order from the first song and
        // wraps after the third.
        for (int index : new int[] {0, 1, 2, 0}) {
            assertEquals("Playing next song: " + songs.get(index), run("mp3 next").get(0));
        }
        run("mp3 stop");
    }

    @Test
    @Order(5)
    void stopEndsPlaybackRestoresTheMusicVolumeAndClearsThePlaylist() throws Exception {
        int from = log.length();
        run("mp3 random1");
        awaitLog(from, "Playing complete song: '" + songs.get(0) + "_");
        assertEquals(0.0, musicVolume());

        from = log.length();
        assertEquals(List.of("Music playback stopped for all players"), run("mp3 stop"));
        awaitLog(from, "[CLIENT] Received STOP signal");
        // The volume comes back asynchronously after the stop signal, hence polling rather than
        // one check.
        await("the music volume back", () -> musicVolume() == 1.0);
        await("playback to end", () -> !Mp3Player.getInstance().isPlaying());
        assertEquals("Playlist: No active playlist", run("mp3 status").get(4));
    }

    @Test
    @Order(6)
    void theLastPlayerLeavingStopsTheMusicAndClearsThePlaylist() throws Exception {
        run("mp3 random1");
        // Disconnects while a playlist is active; the following command still runs with the
        // departed player as its source.
        host.disconnect();
        List<String> status = run("mp3 status");
        assertEquals("Now Playing: Nothing", status.get(1));
        assertEquals("Playlist: No active playlist", status.get(4));
    }

    @Test
    @Order(7)
    void serverStoppingEndsTheSenderAndASecondShutdownDoesNoHarm() throws Exception {
        host.server.stop();
        // Threads named "pool-" are those made by the default thread factory of
        // java.util.concurrent.Executors.
        await("the sender's threads to end",
                () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("pool-")));
        assertDoesNotThrow(ServerMusicSender::shutdown);
    }

    @Test
    @Order(8)
    void aNewServerInTheSameProcessStillMovesThroughThePlaylist() throws Exception {
        // The entrypoints do not run again in this process, so the mod's earlier state meets a
        // fresh server and a newly connected player.
        host = new HostConsole(runDirectory);
        run("mp3 folder music");
        int from = log.length();
        run("mp3 random1");
        // Reaching the second song shows that finishing the first still advances the playlist.
        awaitLog(from, "Playing complete song: '" + songs.get(1) + "_");
        run("mp3 stop");
    }
}
