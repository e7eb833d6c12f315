// Stand-in for the dedicated server, Fabric Loader and one player's game: the host console that
// starts the mod. It calls the entrypoints that fabric.mod.json names, starts the server, connects
// one operator player to the in-process client and runs each input line as that player's command.
package host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_2168;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public class HostConsole {
    public static final int OPERATOR = 4;

    private static boolean modsInitialized;

    public final MinecraftServer server;
    public final class_3222 player;
    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();

    /** Like the loader, runs the entrypoints once per process; each console then starts a new server. */
    public HostConsole(Path runDirectory) throws Exception {
        if (!modsInitialized) {
            modsInitialized = true;
            JsonObject entrypoints;
            try (Reader reader = new InputStreamReader(HostConsole.class.getResourceAsStream("/fabric.mod.json"),
                    StandardCharsets.UTF_8)) {
                entrypoints = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("entrypoints");
            }
            // Each entry must be a plain class name with a public no-argument constructor; Fabric
            // Loader also accepts object entries with an adapter and Class::member references.
            for (JsonElement name : entrypoints.getAsJsonArray("main")) {
                ((ModInitializer) Class.forName(name.getAsString()).getConstructor().newInstance()).onInitialize();
            }
            for (JsonElement name : entrypoints.getAsJsonArray("client")) {
                ((ClientModInitializer) Class.forName(name.getAsString()).getConstructor().newInstance()).onInitializeClient();
            }
        }

        server = new MinecraftServer(runDirectory);
        onServerThread(() -> CommandRegistrationCallback.EVENT.listeners()
                .forEach(listener -> listener.register(dispatcher, null, "DEDICATED")));

        player = new class_3222("Operator", server, class_310.method_1551());
        // No JOIN listeners are called when the player joins, whereas Fabric fires
        // ServerPlayConnectionEvents.JOIN for a joining player.
        server.method_3760().method_14571().add(player);
        class_310.method_1551().connect(player);
    }

    /** Runs one line (a leading '/' is optional) on the server thread; returns the lines printed. */
    public List<String> run(String line, int permissionLevel) throws Exception {
        List<String> lines = new ArrayList<>();
        class_2168 source = new class_2168(player.name(), permissionLevel, server, lines::add);
        String stripped = line.strip();
        String command = stripped.startsWith("/") ? stripped.substring(1) : stripped;
        onServerThread(() -> {
            try {
                dispatcher.execute(command, source);
            } catch (CommandSyntaxException e) {
                lines.add(e.getMessage());
            } catch (RuntimeException e) {
                lines.add("An unexpected error occurred trying to execute that command: " + e);
            }
        });
        return lines;
    }

    /** The player leaves: off the client and the player list, then DISCONNECT. */
    public void disconnect() throws Exception {
        class_310.method_1551().connect(null);
        onServerThread(() -> {
            server.method_3760().method_14571().remove(player);
            ServerPlayConnectionEvents.DISCONNECT.listeners().forEach(listener -> listener.onPlayDisconnect(player, server));
        });
    }

    private void onServerThread(Runnable task) throws Exception {
        FutureTask<Void> future = new FutureTask<>(task, null);
        server.execute(future);
        future.get();
    }

    public static void main(String[] args) throws Exception {
        HostConsole host = new HostConsole(Path.of("").toAbsolutePath());
        System.out.println("Operator joined the game. Type commands such as /mp3; 'stop' or end of input stops the server.");
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null && !line.strip().equals("stop"); ) {
            if (!line.isBlank()) {
                host.run(line, OPERATOR).forEach(System.out::println);
            }
        }
        host.disconnect();
        host.server.stop();
        System.exit(0);
    }
}
