// Stand-in for Minecraft's command source: who runs a command, with what permission level, on which
// server; feedback and errors go to the host's output as plain lines.
package net.minecraft;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

public class class_2168 {
    private final String name;
    private final int permissionLevel;
    private final MinecraftServer server;
    private final Consumer<String> output;

    public class_2168(String name, int permissionLevel, MinecraftServer server, Consumer<String> output) {
        this.name = name;
        this.permissionLevel = permissionLevel;
        this.server = server;
        this.output = output;
    }

    public boolean method_9259(int level) {
        return permissionLevel >= level;
    }

    public String method_9214() {
        return name;
    }

    public MinecraftServer method_9211() {
        return server;
    }

    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
        output.accept(feedback.get().getString());
    }

    public void method_9213(class_2561 message) {
        output.accept(message.getString());
    }
}
