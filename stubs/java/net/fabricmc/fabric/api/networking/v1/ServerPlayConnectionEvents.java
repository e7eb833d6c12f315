// Stand-in for Fabric API's ServerPlayConnectionEvents: DISCONNECT, fired once the leaving player is
// out of the player list. The handler here is the leaving player.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class ServerPlayConnectionEvents {
    public static final Event<Disconnect> DISCONNECT = new Event<>();

    private ServerPlayConnectionEvents() {
    }

    @FunctionalInterface
    public interface Disconnect {
        void onPlayDisconnect(class_3222 handler, MinecraftServer server);
    }
}
