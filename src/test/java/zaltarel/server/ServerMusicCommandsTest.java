/*
 * Runs the /mp3 commands through one shared HostConsole in a temporary run directory and compares
 * the exact lines they print. Tests that need songs first point the server at their own folder of
 * empty .mp3 files, each under a distinct name, so no test sees another's files. The files never
 * hold audio; only their names and count matter here.
 */
package zaltarel.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.HostConsole;

/** The /mp3 commands, run through the host's dispatcher as the connected operator. */
class ServerMusicCommandsTest {
    @TempDir
    static Path runDirectory;
    static HostConsole host;

    @BeforeAll
    static void start() throws Exception {
        host = new HostConsole(runDirectory);
    }

    static List<String> run(String line) throws Exception {
        return host.run(line, HostConsole.OPERATOR);
    }

    /**
     * Creates numbered empty files with two-digit numbers, so 12 songs give song01.mp3 to
     * song12.mp3 and name order equals number order.
     */
    static Path folderWith(String name, int songs) throws Exception {
        Path folder = Files.createDirectories(runDirectory.resolve(name));
        for (int i = 1; i <= songs; i++) {
            Files.createFile(folder.resolve(String.format("song%02d.mp3", i)));
        }
        return folder;
    }

    @Test
    void helpListsTheCommands() throws Exception {
        // The host accepts an optional leading slash, so this is the bare /mp3 command.
        List<String> lines = run("/mp3");
        assertEquals("=== Server MP3 Music Mod ===", lines.get(0));
        assertEquals(11, lines.size());
        assertTrue(lines.contains("  /mp3 status - Show player status"));
    }

    @Test
    void folderTakesAbsoluteAndRelativePathsAndKeepsThePreviousOnABadOne() throws Exception {
        Path absolute = folderWith("absolute", 2);
        Files.createFile(absolute.resolve("notes.txt"));
        // A text file and an .mp3 in a subfolder are not counted, so the folder reports 2.
        Files.createFile(Files.createDirectories(absolute.resolve("sub")).resolve("deep.mp3"));
        assertEquals(List.of("Server music folder changed to: " + absolute, "Contains 2 MP3 file(s)"),
                run("mp3 folder " + absolute));

        folderWith("relative dir", 3);
        // The folder argument takes the rest of the line, so a relative name with a space works
        // and resolves against the run directory.
        assertEquals(List.of("Server music folder changed to: " + runDirectory.resolve("relative dir"),
                "Contains 3 MP3 file(s)"), run("mp3 folder relative dir"));

        Files.createFile(runDirectory.resolve("plain.mp3"));
        // A file rather than a folder is refused, and the next check shows the previous folder
        // kept.
        assertEquals(List.of("Cannot set music folder: plain.mp3"), run("mp3 folder plain.mp3"));
        assertEquals(List.of("Current Server Music Folder: " + runDirectory.resolve("relative dir"),
                "Contains 3 MP3 file(s)"), run("mp3 folder"));
    }

    @Test
    void listPagesByTenAndClampsToTheLastPage() throws Exception {
        run("mp3 folder " + folderWith("empty", 0));
        assertEquals("No MP3 files found in server music folder!", run("mp3 list").get(0));

        run("mp3 folder " + folderWith("twelve", 12));
        List<String> first = run("mp3 list");
        assertEquals("=== Server MP3 List (Page 1/2) ===", first.get(0));
        assertEquals(10, first.stream().filter(line -> line.contains("(Type: /mp3 play ")).count());

        // Twelve files make two pages of ten, so asking for page 7 shows the last page, with songs
        // 11 and 12 at elements 3 and 4 and only a previous link.
        List<String> past = run("mp3 list 7");
        assertEquals("=== Server MP3 List (Page 2/2) ===", past.get(0));
        assertTrue(past.get(3).startsWith("11. song"), past.get(3));
        assertTrue(past.get(4).startsWith("12. song"), past.get(4));
        assertEquals("Navigation: [< Previous] Page 2/2 ", past.get(5));

        // Zero fails the argument's minimum of 1 before the command runs, so the parser's message
        // is the only output.
        assertEquals(List.of("Integer must not be less than 1, found 0"), run("mp3 list 0"));
    }

    @Test
    void refreshCountsAnAddedFile() throws Exception {
        Path folder = folderWith("growing", 1);
        run("mp3 folder " + folder);
        // The upper-case extension is still counted, and refresh rescans the folder.
        Files.createFile(folder.resolve("added.MP3"));
        assertEquals(List.of("Server music library refreshed!", "Found 2 MP3 file(s)"), run("mp3 refresh"));
    }

    @Test
    void statusShowsFolderCountAndPlaylist() throws Exception {
        Path folder = folderWith("status", 2);
        run("mp3 folder " + folder);
        assertEquals(List.of("=== Server MP3 Player Status ===", "Now Playing: Nothing", "Music Folder: " + folder,
                "Available Songs: 2", "Playlist: No active playlist"), run("mp3 status"));
    }

    @Test
    void playRefusesABadNumberAnUnknownNameAndNoArgument() throws Exception {
        run("mp3 folder " + folderWith("three", 3));
        assertEquals(List.of("Invalid song number: 4. Available range: 1-3"), run("mp3 play 4"));
        assertEquals(List.of("Song not found: missing.mp3", "Use '/mp3 list' to see available songs"),
                run("mp3 play missing.mp3"));
        // Without an argument the play node itself must have a command, or the dispatcher would
        // report an incomplete command instead of this usage line.
        assertEquals(List.of("Usage: /mp3 play <song_name_or_number>"), run("mp3 play"));
    }

    @Test
    void aSourceBelowLevelTwoDoesNotSeeTheCommand() throws Exception {
        // The requirement fails for level 1, so the node does not exist for that source and the
        // dispatcher reports an unknown command.
        assertEquals(List.of("Unknown command at: mp3 status"), host.run("mp3 status", 1));
    }
}
