/*
 * Registers the operator-only /mp3 command tree and turns each subcommand into calls on the shared
 * ServerMusicManager instance and, for playback, on ServerMusicSender. The folder, list and
 * refresh subcommands read or rescan the manager's scanned MP3 list. The play, random1, random2
 * and next subcommands get a Path from the manager and then broadcast it with sendMP3ToAll, while
 * stop clears the playlist before it stops playback. A playlist started by random1 or random2
 * lives in the manager, so later next and status calls see it until stop clears it. Every executor
 * reports back to the command source and returns 1, failure paths included.
 */
package zaltarel.server;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;

/**
 * Holds only static code. register adds a listener to CommandRegistrationCallback.EVENT, and the
 * whole tree below is built each time that event fires, using the dispatcher the event supplies;
 * without a call to register no /mp3 command exists.
 */
public class ServerMusicCommands {
    public static void register() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            System.out.println("=== MP3 MUSIC DEBUG ===");
            System.out.println("Registering MP3 commands for environment: " + environment);

            // Every subcommand hangs off this one mp3 node, so the requires check below applies to
            // all of them as well as to the bare /mp3 help.
            dispatcher.register(class_2170.method_9247("mp3")
                    .requires(source -> {
                        // The predicate runs on each permission check for the source, not once, so
                        // this print repeats on each check; a source below level 2 can reach
                        // neither /mp3 nor any of its branches.
                        boolean hasPerm = source.method_9259(2);
                        System.out.println("MP3 Permission check for " + source.method_9214() + ": " + hasPerm);
                        return hasPerm; // OP level 2
                    })
                    .then(class_2170.method_9247("folder")
                            .then(class_2170.method_9244("newpath", StringArgumentType.greedyString())
                                    .executes(context -> {
                                        // greedyString takes the rest of the input, so a path with
                                        // spaces, such as "music files/rock", arrives whole;
                                        // because of that it has to be the last argument in this
                                        // branch.
                                        String newPath = StringArgumentType.getString(context, "newpath");

                                        ServerMusicManager manager = ServerMusicManager.getInstance();
                                        // A relative text that is not a directory on its own is
                                        // resolved against the server directory. If neither is a
                                        // readable directory, the operator is told and the
                                        // previous folder stays.
                                        if (!manager.setMusicFolder(newPath, context.getSource().method_9211())) {
                                            context.getSource().method_9226(
                                                    () -> class_2561.method_43470("Cannot set music folder: " + newPath)
                                                            .method_27692(class_124.field_1061),
                                                    true
                                            );
                                            // The failure path also returns 1, so the dispatcher
                                            // sees a success value whether or not the folder
                                            // changed.
                                            return 1;
                                        }

                                        // This reads the count after setMusicFolder.
                                        int songCount = manager.getSongCount();
                                        // On success setMusicFolder has already rescanned, so
                                        // songCount describes the new folder;
                                        // getCurrentMusicFolder shows the resolved path, which for
                                        // a relative text can be the server-directory form rather
                                        // than the typed text.
                                        context.getSource().method_9226(
                                                () -> class_2561.method_43470("Server music folder changed to: ")
                                                        .method_27692(class_124.field_1060)
                                                        .method_10852(class_2561.method_43470(manager.getCurrentMusicFolder())
                                                                .method_27692(class_124.field_1075)),
                                                true
                                        );

                                        context.getSource().method_9226(
                                                () -> class_2561.method_43470("Contains " + songCount + " MP3 file(s)")
                                                        .method_27692(class_124.field_1054),
                                                true
                                        );

                                        return 1;
                                    })
                            )
                            .executes(context -> {
                                ServerMusicManager manager = ServerMusicManager.getInstance();
                                String currentFolder = manager.getCurrentMusicFolder();
                                int songCount = manager.getSongCount();

                                context.getSource().method_9226(
                                        () -> class_2561.method_43470("Current Server Music Folder: ")
                                                .method_27692(class_124.field_1065)
                                                .method_10852(class_2561.method_43470(currentFolder)
                                                        .method_27692(class_124.field_1075)),
                                        true
                                );

                                context.getSource().method_9226(
                                        () -> class_2561.method_43470("Contains " + songCount + " MP3 file(s)")
                                                .method_27692(class_124.field_1054),
                                        true
                                );

                                return 1;
                            })
                    )
                    .then(class_2170.method_9247("list")
                            .then(class_2170.method_9244("page", IntegerArgumentType.integer(1))
                                    .executes(context -> {
                                        int page = IntegerArgumentType.getInteger(context, "page");
                                        showMusicList(context.getSource(), page);
                                        return 1;
                                    })
                            )
                            .executes(context -> {
                                // A bare list shows the first page.
                                showMusicList(context.getSource(), 1);
                                return 1;
                            })
                    )
                    .then(class_2170.method_9247("play")
                            .then(class_2170.method_9244("song", StringArgumentType.greedyString())
                                    .executes(context -> {
                                        // Greedy as well, so a file name with spaces reaches
                                        // playSpecificSong whole; there the text is tried as a
                                        // number first and only then as a file name.
                                        String songName = StringArgumentType.getString(context, "song");
                                        playSpecificSong(context.getSource(), songName);
                                        return 1;
                                    })
                            )
                            .executes(context -> {
                                context.getSource().method_9213(
                                        class_2561.method_43470("Usage: /mp3 play <song_name_or_number>")
                                );
                                return 1;
                            })
                    )
                    .then(class_2170.method_9247("random1")
                            .executes(context -> {
                                // Replaces any running playlist with a fresh copy of the scanned
                                // list in folder order and rewinds its cursor to -1, so the call
                                // below returns entry 0.
                                ServerMusicManager manager = ServerMusicManager.getInstance();
                                manager.startSequentialPlaylist();

                                // Play first song immediately
                                Path firstSong = manager.getNextInPlaylist();
                                // Null here means the scanned list was empty; the empty playlist
                                // still stays active, so a later next reports "Playlist is empty!"
                                // instead of falling back to folder order.
                                if (firstSong == null) {
                                    context.getSource().method_9226(
                                            () -> class_2561.method_43470("No songs found in server music folder!")
                                                    .method_27692(class_124.field_1061),
                                            true
                                    );
                                    return 1;
                                }

                                // Only the file name is shown; the full Path is what gets
                                // broadcast below.
                                String songName = firstSong.getFileName().toString();
                                context.getSource().method_9226(
                                        () -> class_2561.method_43470("Started sequential playlist: ")
                                                .method_27692(class_124.field_1060)
                                                .method_10852(class_2561.method_43470(songName)
                                                        .method_27692(class_124.field_1075)),
                                        true
                                );

                                context.getSource().method_9226(
                                        () -> class_2561.method_43470("Use '/mp3 next' for next song, '/mp3 stop' to stop")
                                                .method_27692(class_124.field_1080),
                                        true
                                );

                                // Broadcast comes after the messages; getNextInPlaylist has
                                // already moved the cursor to 0 and recorded the name that status
                                // shows.
                                ServerMusicSender.sendMP3ToAll(
                                        context.getSource().method_9211(),
                                        firstSong
                                );

                                return 1;
                            })
                    )
                    .then(class_2170.method_9247("random2")
                            .executes(context -> {
                                ServerMusicManager manager = ServerMusicManager.getInstance();
                                // Same flow as random1, except the copy is shuffled once here;
                                // when it loops, the same shuffled order repeats rather than being
                                // reshuffled.
                                manager.startShuffledPlaylist();

                                // Play first song immediately
                                Path firstSong = manager.getNextInPlaylist();
                                if (firstSong == null) {
                                    context.getSource().method_9226(
                                            () -> class_2561.method_43470("No songs found in server music folder!")
                                                    .method_27692(class_124.field_1061),
                                            true
                                    );
                                    return 1;
                                }

                                String songName = firstSong.getFileName().toString();
                                context.getSource().method_9226(
                                        () -> class_2561.method_43470("Started shuffled playlist: ")
                                                .method_27692(class_124.field_1060)
                                                .method_10852(class_2561.method_43470(songName)
                                                        .method_27692(class_124.field_1075)),
                                        true
                                );

                                context.getSource().method_9226(
                                        () -> class_2561.method_43470("Use '/mp3 next' for next song, '/mp3 stop' to stop")
                                                .method_27692(class_124.field_1080),
                                        true
                                );

                                ServerMusicSender.sendMP3ToAll(
                                        context.getSource().method_9211(),
                                        firstSong
                                );

                                return 1;
                            })
                    )
                    .then(class_2170.method_9247("next")
                            .executes(context -> {
                                ServerMusicManager manager = ServerMusicManager.getInstance();

                                Path nextSong;
                                // An active playlist, even an empty one, takes priority; the
                                // folder-order cursor is used only when no playlist exists, that
                                // is before random1 or random2 or after stop.
                                if (manager.hasPlaylist()) {
                                    // Both random1 and random2 turn looping on, so at the end of
                                    // their playlist this wraps to the first entry instead of
                                    // returning null.
                                    nextSong = manager.getNextInPlaylist();
                                    if (nextSong == null) {
                                        context.getSource().method_9226(
                                                () -> class_2561.method_43470("Playlist is empty!")
                                                        .method_27692(class_124.field_1061),
                                                true
                                        );
                                        return 1;
                                    }
                                } else {
                                    // getNextSong advances the manager's folder cursor: starting
                                    // from -1 it plays entry 0, and with 4 files it goes from
                                    // index 3 back to 0.
                                    nextSong = manager.getNextSong();
                                    if (nextSong == null) {
                                        context.getSource().method_9226(
                                                () -> class_2561.method_43470("No songs found in server music folder!")
                                                        .method_27692(class_124.field_1061),
                                                true
                                        );
                                        return 1;
                                    }
                                }

                                String songName = nextSong.getFileName().toString();
                                context.getSource().method_9226(
                                        () -> class_2561.method_43470("Playing next song: ")
                                                .method_27692(class_124.field_1060)
                                                .method_10852(class_2561.method_43470(songName)
                                                        .method_27692(class_124.field_1075)),
                                        true
                                );

                                // Whichever branch chose it, the song is broadcast only after the
                                // chat message has been sent.
                                ServerMusicSender.sendMP3ToAll(
                                        context.getSource().method_9211(),
                                        nextSong
                                );

                                return 1;
                            })
                    )
                    .then(class_2170.method_9247("refresh")
                            .executes(context -> {
                                // Rescans the current folder into the manager's list, which can
                                // shift the numbers shown by list; an active playlist holds its
                                // own copy and keeps its old entries until random1 or random2 runs
                                // again.
                                ServerMusicManager.getInstance().refresh();
                                int songCount = ServerMusicManager.getInstance().getSongCount();
                                context.getSource().method_9226(
                                        () -> class_2561.method_43470("Server music library refreshed!")
                                                .method_27692(class_124.field_1060),
                                        true
                                );
                                context.getSource().method_9226(
                                        () -> class_2561.method_43470("Found " + songCount + " MP3 file(s)")
                                                .method_27692(class_124.field_1054),
                                        true
                                );
                                return 1;
                            })
                    )
                    .then(class_2170.method_9247("stop")
                            .executes(context -> {
                                // The playlist is dropped before playback stops, so a following
                                // next uses folder order; the folder cursor and the recorded
                                // current song are left as they are.
                                ServerMusicManager.getInstance().clearPlaylist();
                                ServerMusicSender.stopMusicForAll(context.getSource().method_9211());
                                context.getSource().method_9226(
                                        () -> class_2561.method_43470("Music playback stopped for all players")
                                                .method_27692(class_124.field_1061),
                                        true
                                );
                                return 1;
                            })
                    )
                    .then(class_2170.method_9247("status")
                            .executes(context -> {
                                ServerMusicManager manager = ServerMusicManager.getInstance();
                                // Stays null until the manager records a picked song; the message
                                // below then shows "Nothing".
                                String currentSong = manager.getCurrentSongName();
                                int songCount = manager.getSongCount();
                                String folder = manager.getCurrentMusicFolder();
                                String playlistStatus = manager.getPlaylistStatus();

                                context.getSource().method_9226(
                                        () -> class_2561.method_43470("=== Server MP3 Player Status ===")
                                                .method_27692(class_124.field_1065),
                                        true
                                );

                                context.getSource().method_9226(
                                        () -> class_2561.method_43470("Now Playing: " +
                                                        (currentSong != null ? currentSong : "Nothing"))
                                                .method_27692(class_124.field_1075),
                                        true
                                );

                                context.getSource().method_9226(
                                        () -> class_2561.method_43470("Music Folder: " + folder)
                                                .method_27692(class_124.field_1075),
                                        true
                                );

                                context.getSource().method_9226(
                                        () -> class_2561.method_43470("Available Songs: " + songCount)
                                                .method_27692(class_124.field_1054),
                                        true
                                );

                                context.getSource().method_9226(
                                        () -> class_2561.method_43470("Playlist: " + playlistStatus)
                                                .method_27692(class_124.field_1076),
                                        true
                                );

                                return 1;
                            })
                    )
                    .executes(context -> {
                        context.getSource().method_9226(
                                () -> class_2561.method_43470("=== Server MP3 Music Mod ===")
                                        .method_27692(class_124.field_1065),
                                true
                        );
                        context.getSource().method_9226(
                                () -> class_2561.method_43470("Available commands (OP only):")
                                        .method_27692(class_124.field_1054),
                                true
                        );
                        context.getSource().method_9226(
                                () -> class_2561.method_43470("  /mp3 folder [path] - Show/change server music folder"),
                                true
                        );
                        context.getSource().method_9226(
                                () -> class_2561.method_43470("  /mp3 list [page] - List all songs"),
                                true
                        );
                        context.getSource().method_9226(
                                () -> class_2561.method_43470("  /mp3 play <name_or_number> - Play specific song"),
                                true
                        );
                        context.getSource().method_9226(
                                () -> class_2561.method_43470("  /mp3 random1 - Start sequential playlist"),
                                true
                        );
                        context.getSource().method_9226(
                                () -> class_2561.method_43470("  /mp3 random2 - Start shuffled playlist"),
                                true
                        );
                        context.getSource().method_9226(
                                () -> class_2561.method_43470("  /mp3 next - Play next song (in playlist or folder)"),
                                true
                        );
                        context.getSource().method_9226(
                                () -> class_2561.method_43470("  /mp3 refresh - Rescan music folder"),
                                true
                        );
                        context.getSource().method_9226(
                                () -> class_2561.method_43470("  /mp3 stop - Stop music for all players"),
                                true
                        );
                        context.getSource().method_9226(
                                () -> class_2561.method_43470("  /mp3 status - Show player status"),
                                true
                        );
                        return 1;
                    })
            );

            System.out.println("=== MP3 MUSIC DEBUG - Commands registered successfully ===");
        });
    }

    /**
     * Pages the scanned names ten at a time and numbers them by their position in
     * getMusicFileNames, which is the same list playSpecificSong indexes, so the numbers stay
     * valid as long as no rescan happens in between.
     */
    private static void showMusicList(class_2168 source, int page) {
        ServerMusicManager manager = ServerMusicManager.getInstance();
        List<String> songs = manager.getMusicFileNames();
        int totalSongs = songs.size();

        // An empty library prints the folder instead of a list, which also keeps totalPages from
        // being computed as 0.
        if (totalSongs == 0) {
            source.method_9226(
                    () -> class_2561.method_43470("No MP3 files found in server music folder!")
                            .method_27692(class_124.field_1061),
                    true
            );
            source.method_9226(
                    () -> class_2561.method_43470("Current folder: " + manager.getCurrentMusicFolder())
                            .method_27692(class_124.field_1080),
                    true
            );
            return;
        }

        // Changing this value changes both the page count and the numbering range of each page.
        int songsPerPage = 10;
        // Example: 23 songs give ceil(23 / 10.0) = 3 pages.
        int totalPages = (int) Math.ceil((double) totalSongs / songsPerPage);

        // Page 5 of 3 is clamped to 3; the lower bound is a guard, since both callers pass at
        // least 1.
        if (page > totalPages) page = totalPages;
        if (page < 1) page = 1;

        // For page 3 of 23 songs, startIndex is 20 and endIndex is min(30, 23) = 23, so entries 21
        // to 23 print.
        int startIndex = (page - 1) * songsPerPage;
        int endIndex = Math.min(startIndex + songsPerPage, totalSongs);

        // DEFINIRAJ FINAL VARIJABLE
        final int finalPage = page;
        // Lambdas may capture only effectively final locals. page is reassigned above, so this
        // copy is what the message suppliers capture.

        source.method_9226(
                () -> class_2561.method_43470("=== Server MP3 List (Page " + finalPage + "/" + totalPages + ") ===")
                        .method_27692(class_124.field_1065),
                true
        );

        source.method_9226(
                () -> class_2561.method_43470("Total songs: " + totalSongs)
                        .method_27692(class_124.field_1054),
                true
        );

        source.method_9226(
                () -> class_2561.method_43470("Tip: Use '/mp3 play <number>' to play a song by its number")
                        .method_27692(class_124.field_1080),
                true
        );

        for (int i = startIndex; i < endIndex; i++) {
            String songName = songs.get(i);
            // Numbers are 1-based positions in the whole list, not within the page, so page 2
            // starts at 11.
            int songNumber = i + 1;

            class_2561 songText = class_2561.method_43470("")
                    .method_10852(class_2561.method_43470(songNumber + ". ")
                            .method_27692(class_124.field_1065))
                    .method_10852(class_2561.method_43470(songName)
                            .method_27692(class_124.field_1075))
                    .method_10852(class_2561.method_43470(" (Type: /mp3 play " + songNumber + ")")
                            .method_27692(class_124.field_1080));

            // songText is a new local in each iteration, so the supplier can capture it directly.
            source.method_9226(() -> songText, true);
        }

        // Shown only when there are several pages; page 2 of 3 prints "Navigation: [< Previous]
        // Page 2/3 [Next >]", where the bracketed parts are plain text.
        if (totalPages > 1) {
            StringBuilder navigationBuilder = new StringBuilder();
            navigationBuilder.append("Navigation: ");

            if (page > 1) {
                navigationBuilder.append("[< Previous] ");
            }

            // Uses the clamped page, so it matches the header.
            navigationBuilder.append("Page ").append(page).append("/").append(totalPages).append(" ");

            if (page < totalPages) {
                navigationBuilder.append("[Next >]");
            }

            // DEFINIRAJ FINAL VARIJABLU:
            final String finalNavigation = navigationBuilder.toString();

            source.method_9226(
                    () -> class_2561.method_43470(finalNavigation)
                            .method_27692(class_124.field_1080),
                    true
            );
        }
    }

    /**
     * Resolves the typed text to a file and broadcasts it, without starting or changing a
     * playlist; a later next therefore continues whatever playlist or folder cursor was already in
     * place.
     */
    private static void playSpecificSong(class_2168 source, String songName) {
        ServerMusicManager manager = ServerMusicManager.getInstance();
        Path songPath = null;

        try {
            // parseInt accepts signs, so "-2" or "0" end up in the range message; text that is not
            // an int, including a number too large for int, falls through to the name search
            // below.
            int songNumber = Integer.parseInt(songName);
            List<String> songs = manager.getMusicFileNames();

            if (songNumber >= 1 && songNumber <= songs.size()) {
                // The number selects the name at that 1-based position, then findSongByName turns
                // the name back into a Path by searching the same scanned list.
                String actualSongName = songs.get(songNumber - 1);
                songPath = manager.findSongByName(actualSongName);
            } else {
                // With an empty library the range reads 1-0.
                source.method_9226(
                        () -> class_2561.method_43470("Invalid song number: " + songNumber +
                                        ". Available range: 1-" + songs.size())
                                .method_27692(class_124.field_1061),
                        true
                );
                return;
            }
        } catch (NumberFormatException e) {
            // The name lookup needs the whole file name with its extension and ignores case:
            // "Track.MP3" finds track.mp3, but "track" finds nothing.
            songPath = manager.findSongByName(songName);
        }

        if (songPath == null) {
            source.method_9226(
                    () -> class_2561.method_43470("Song not found: " + songName)
                            .method_27692(class_124.field_1061),
                    true
            );
            source.method_9226(
                    () -> class_2561.method_43470("Use '/mp3 list' to see available songs")
                            .method_27692(class_124.field_1080),
                    true
            );
            return;
        }

        // The name shown comes from the resolved Path, so it has the file's real case even when it
        // was typed differently.
        final String finalSongName = songPath.getFileName().toString();
        source.method_9226(
                () -> class_2561.method_43470("Playing to all players: ")
                        .method_27692(class_124.field_1060)
                        .method_10852(class_2561.method_43470(finalSongName)
                                .method_27692(class_124.field_1075)),
                true
        );

        ServerMusicSender.sendMP3ToAll(source.method_9211(), songPath);
    }
}
