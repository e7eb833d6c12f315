// Stand-in for Minecraft's connected player: its name, its server, and the client at the other end
// of its connection.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

public record class_3222(String name, MinecraftServer server, class_310 client) {
}
