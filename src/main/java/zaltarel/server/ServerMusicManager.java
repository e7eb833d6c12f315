/*
 * Keeps the server's music state: the chosen folder, the MP3 files found in it, a folder-order
 * cursor, an optional playlist copy with its own cursor, and the name of the song last handed out.
 * setMusicFolder and refresh fill the file list, and getNextSong and getRandomSong step through
 * it. startSequentialPlaylist or startShuffledPlaylist take a snapshot of the list, which
 * getNextInPlaylist then walks. Each pick records the song name so that status queries can report
 * it. All of this state lives in the single instance returned by getInstance.
 */
package zaltarel.server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import zaltarel.Mp3Music;

import net.minecraft.server.MinecraftServer;

public class ServerMusicManager {
    /**
     * Created on the first getInstance call; after that every caller shares the same folder, list
     * and playlist.
     */
    private static ServerMusicManager INSTANCE;

    /**
     * Filled by scanMusicFiles, which clears and refills this same list object, so its order is
     * the order Files.walk returned.
     */
    private List<Path> musicFiles = new ArrayList<>();
    private Path currentMusicFolder;
    /**
     * Folder-order cursor shared by getNextSong and getRandomSong; at -1 the next getNextSong
     * returns entry 0.
     */
    private int currentIndex = -1;
    private final Random random = new Random();

    // Pratimo trenutnu pjesmu koja svira
    private final AtomicReference<String> currentSongName = new AtomicReference<>(null);

    /**
     * null means no playlist; an empty list, from starting with no files, still counts as a
     * playlist for hasPlaylist.
     */
    private List<Path> currentPlaylist = null;
    private int currentPlaylistIndex = -1;
    private boolean isShuffledPlaylist = false;

    /**
     * Reset to true by both start methods and by clearPlaylist, so a setLoopEnabled(false) lasts
     * only until the next of those calls.
     */
    private boolean loopEnabled = true;

    public static ServerMusicManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ServerMusicManager();
        }
        return INSTANCE;
    }

    public boolean setMusicFolder(String folderPath, MinecraftServer server) {
        Path path = Paths.get(folderPath);

        // Paths.get leaves a relative text relative to the process working directory, so a
        // matching directory there wins over one in the server directory.
        if (!Files.isDirectory(path)) {
            Path serverDir = server.method_3831();
            path = serverDir.resolve(folderPath);
        }

        // On failure the previous folder and its scanned list stay untouched.
        if (Files.isDirectory(path) && Files.isReadable(path)) {
            this.currentMusicFolder = path;
            scanMusicFiles();
            Mp3Music.LOGGER.info("Server music folder set to: {}", currentMusicFolder);
            return true;
        } else {
            Mp3Music.LOGGER.error("Cannot set music folder: {}", folderPath);
            return false;
        }
    }

    private void scanMusicFiles() {
        musicFiles.clear();
        try {
            // Depth 1 yields the folder itself and its direct entries; the isRegularFile filter
            // drops the folder and any subfolders, so MP3s in nested folders are skipped, while
            // the lowercased extension test keeps "A.MP3".
            try (Stream<Path> files = Files.walk(currentMusicFolder, 1)) {
                files.filter(Files::isRegularFile)
                        .filter(p -> p.toString().toLowerCase().endsWith(".mp3"))
                        .forEach(musicFiles::add);
            }

            Mp3Music.LOGGER.info("Found {} MP3 files in server music folder", musicFiles.size());
        } catch (IOException e) {
            // The list was cleared first, so after an error it holds only the files added before
            // the failure.
            Mp3Music.LOGGER.error("Failed to scan music folder", e);
        }
    }

    /**
     * Builds a new list of bare file names in musicFiles order; these positions are what the list
     * command numbers from 1.
     */
    public List<String> getMusicFileNames() {
        List<String> names = new ArrayList<>();
        for (Path path : musicFiles) {
            names.add(path.getFileName().toString());
        }
        return names;
    }

    /**
     * Returns the first file whose name equals songName ignoring case, or null; there is no
     * partial or extension-less matching.
     */
    public Path findSongByName(String songName) {
        for (Path path : musicFiles) {
            if (path.getFileName().toString().equalsIgnoreCase(songName)) {
                return path;
            }
        }
        return null;
    }

    public Path getRandomSong() {
        if (musicFiles.isEmpty()) return null;
        // Moves the folder cursor to the random pick, so a later getNextSong continues with the
        // entry after it.
        currentIndex = random.nextInt(musicFiles.size());
        Path song = musicFiles.get(currentIndex);
        currentSongName.set(song.getFileName().toString());
        return song;
    }

    public Path getNextSong() {
        if (musicFiles.isEmpty()) return null;
        // With 5 files, index 4 becomes (4 + 1) % 5 = 0, so the folder order wraps around.
        currentIndex = (currentIndex + 1) % musicFiles.size();
        Path song = musicFiles.get(currentIndex);
        currentSongName.set(song.getFileName().toString());
        return song;
    }

    public void startSequentialPlaylist() {
        // Copies the scan, so later rescans leave this playlist unchanged.
        this.currentPlaylist = new ArrayList<>(musicFiles);
        this.currentPlaylistIndex = -1;
        this.isShuffledPlaylist = false;
        this.loopEnabled = true;

        Mp3Music.LOGGER.info("=== STARTED SEQUENTIAL PLAYLIST ===");
        Mp3Music.LOGGER.info("Playlist size: {}, Loop: {}", currentPlaylist.size(), loopEnabled);
    }

    public void startShuffledPlaylist() {
        this.currentPlaylist = new ArrayList<>(musicFiles);
        Collections.shuffle(currentPlaylist);
        this.currentPlaylistIndex = -1;
        this.isShuffledPlaylist = true;
        this.loopEnabled = true;

        Mp3Music.LOGGER.info("=== STARTED SHUFFLED PLAYLIST ===");
        Mp3Music.LOGGER.info("Playlist size: {}, Loop: {}", currentPlaylist.size(), loopEnabled);
    }

    public Path getNextInPlaylist() {
        if (currentPlaylist == null) {
            Mp3Music.LOGGER.warn("getNextInPlaylist: currentPlaylist is null");
            return null;
        }
        if (currentPlaylist.isEmpty()) {
            Mp3Music.LOGGER.warn("getNextInPlaylist: currentPlaylist is empty");
            return null;
        }

        // Povećaj index za sljedeću pjesmu
        currentPlaylistIndex++;
        Mp3Music.LOGGER.info("getNextInPlaylist: Index incremented to {}", currentPlaylistIndex);

        // Provjeri je li smo došli do kraja playlist
        if (currentPlaylistIndex >= currentPlaylist.size()) {
            // With looping off the index stays past the end, so each later call keeps returning
            // null until a new start.
            if (!loopEnabled) {
                Mp3Music.LOGGER.info("Playlist finished (loop disabled)");
                return null; // Kraj playlist-e
            }
            // Reset za loop
            currentPlaylistIndex = 0;
            Mp3Music.LOGGER.info("Playlist reached end, looping back to start (index: 0)");
        }

        try {
            Path song = currentPlaylist.get(currentPlaylistIndex);
            currentSongName.set(song.getFileName().toString());
            Mp3Music.LOGGER.info("getNextInPlaylist: Returning song: {} (index: {}/{})",
                    song.getFileName(), currentPlaylistIndex + 1, currentPlaylist.size());
            return song;
        } catch (IndexOutOfBoundsException e) {
            Mp3Music.LOGGER.error("getNextInPlaylist: Index out of bounds: {} for playlist size: {}",
                    currentPlaylistIndex, currentPlaylist.size());
            return null;
        }
    }

    public void clearPlaylist() {
        Mp3Music.LOGGER.info("Clearing playlist");
        this.currentPlaylist = null;
        this.currentPlaylistIndex = -1;
        this.isShuffledPlaylist = false;
        this.loopEnabled = true;
    }

    public boolean hasPlaylist() {
        boolean has = currentPlaylist != null;
        Mp3Music.LOGGER.info("hasPlaylist: {}", has);
        return has;
    }

    public String getPlaylistStatus() {
        if (currentPlaylist == null) {
            return "No active playlist";
        }

        // Example: "Playlist: 2/5 songs (shuffled) [LOOP: ON]"; right after a start and before any
        // getNextInPlaylist it reads 0/5.
        String status = String.format("Playlist: %d/%d songs (%s)",
                currentPlaylistIndex + 1,
                currentPlaylist.size(),
                isShuffledPlaylist ? "shuffled" : "sequential");

        if (loopEnabled) {
            status += " [LOOP: ON]";
        } else {
            status += " [LOOP: OFF]";
        }

        return status;
    }

    // Postavi trenutnu pjesmu
    public void setCurrentSong(Path song) {
        // A null song clears the name; neither cursor moves in either case.
        if (song != null) {
            currentSongName.set(song.getFileName().toString());
            Mp3Music.LOGGER.info("Set current song: {}", song.getFileName());
        } else {
            currentSongName.set(null);
            Mp3Music.LOGGER.info("Cleared current song");
        }
    }

    // Dohvati trenutnu pjesmu
    public String getCurrentSongName() {
        return currentSongName.get();
    }

    public int getSongCount() {
        return musicFiles.size();
    }

    public String getCurrentMusicFolder() {
        // Returns "Not set" until setMusicFolder first succeeds.
        return currentMusicFolder != null ? currentMusicFolder.toString() : "Not set";
    }

    public void refresh() {
        scanMusicFiles();
    }

    public void clearCurrentSong() {
        // NE čisti playlist, samo trenutnu pjesmu
        currentSongName.set(null);
        // Unlike clearCurrentSongOnly, this rewinds the folder cursor so the next getNextSong
        // returns entry 0.
        currentIndex = -1;
    }

    // Samo očisti trenutnu pjesmu bez zaustavljanja playlist-e
    public void clearCurrentSongOnly() {
        currentSongName.set(null);
        // currentIndex stays, so folder-order next continues after the song that was sent.
        // NE DIRAJ currentPlaylist, currentPlaylistIndex, isShuffledPlaylist
    }

    // Omogući/onemogući loop
    public void setLoopEnabled(boolean enabled) {
        this.loopEnabled = enabled;
        Mp3Music.LOGGER.info("Playlist loop {}", enabled ? "enabled" : "disabled");
    }

    // Dohvati status loop-a
    public boolean isLoopEnabled() {
        return loopEnabled;
    }
}
