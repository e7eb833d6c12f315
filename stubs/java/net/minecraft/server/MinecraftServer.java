// Stand-in for Minecraft's server: its run directory, player list and server thread.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.class_3324;

public class MinecraftServer {
    private final Path runDirectory;
    private final class_3324 playerList = new class_3324();
    private final ExecutorService thread = Executors.newSingleThreadExecutor(task -> {
        Thread t = new Thread(task, "Server thread");
        t.setDaemon(true);
        return t;
    });
    private volatile boolean stopping;

    public MinecraftServer(Path runDirectory) {
        this.runDirectory = runDirectory;
    }

    public Path method_3831() {
        return runDirectory;
    }

    public class_3324 method_3760() {
        return playerList;
    }

    public boolean method_16043() {
        return stopping;
    }

    public void execute(Runnable task) {
        thread.execute(task);
    }

    /** Fires SERVER_STOPPING on the server thread, which then takes no more tasks and ends. */
    public void stop() throws InterruptedException {
        // Unlike the real server, stopping here saves nothing and removes no player, so DISCONNECT
        // never fires for players still in the list.
        execute(() -> {
            stopping = true;
            ServerLifecycleEvents.SERVER_STOPPING.listeners().forEach(listener -> listener.onServerStopping(this));
        });
        thread.shutdown();
        thread.awaitTermination(30, TimeUnit.SECONDS);
    }
}
