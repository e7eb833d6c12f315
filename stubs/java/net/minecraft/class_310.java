// Stand-in for Minecraft's client: the one game client, its thread, its connection to a server
// (the player it plays as there; null when not connected), music tracker and options.
package net.minecraft;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class class_310 {
    private static final class_310 INSTANCE = new class_310();

    public final class_315 field_1690 = new class_315();
    private final class_1142 musicTracker = new class_1142();
    private final ExecutorService thread = Executors.newSingleThreadExecutor(task -> {
        Thread t = new Thread(task, "Render thread");
        t.setDaemon(true);
        return t;
    });
    private volatile class_3222 connection;

    public static class_310 method_1551() {
        return INSTANCE;
    }

    public void execute(Runnable task) {
        thread.execute(task);
    }

    public class_3222 method_1562() {
        return connection;
    }

    public void connect(class_3222 player) {
        this.connection = player;
    }

    public class_1142 method_1538() {
        return musicTracker;
    }
}
