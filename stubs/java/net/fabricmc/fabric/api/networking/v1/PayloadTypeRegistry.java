// Stand-in for Fabric API's PayloadTypeRegistry: the codecs of the play payloads, one registry per
// direction. A packet is the payload id followed by what the payload's codec writes.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

public final class PayloadTypeRegistry {
    private static final PayloadTypeRegistry C2S = new PayloadTypeRegistry("client-to-server");
    private static final PayloadTypeRegistry S2C = new PayloadTypeRegistry("server-to-client");

    private final String direction;
    private final Map<class_2960, class_9139<? super class_2540, ? extends class_8710>> codecs = new ConcurrentHashMap<>();

    private PayloadTypeRegistry(String direction) {
        this.direction = direction;
    }

    public static PayloadTypeRegistry playC2S() {
        return C2S;
    }

    public static PayloadTypeRegistry playS2C() {
        return S2C;
    }

    /**
     * Here register returns nothing, unlike Fabric API, whose register returns the payload's type
     * and codec; a repeated id throws IllegalArgumentException in both.
     */
    public <T extends class_8710> void register(class_8710.class_9154<T> id, class_9139<? super class_2540, T> codec) {
        if (codecs.putIfAbsent(id.id(), codec) != null) {
            throw new IllegalArgumentException("Payload " + id.id() + " is already registered " + direction);
        }
    }

    @SuppressWarnings("unchecked")
    public byte[] encode(class_8710 payload) {
        class_2960 id = payload.method_56479().id();
        class_2540 buf = new class_2540().method_10814(id.namespace()).method_10814(id.path());
        ((class_9139<? super class_2540, class_8710>) codec(id)).encode(buf, payload);
        return buf.toByteArray();
    }

    public class_8710 decode(byte[] packet) {
        class_2540 buf = new class_2540(packet);
        return codec(class_2960.method_60655(buf.method_19772(), buf.method_19772())).decode(buf);
    }

    private class_9139<? super class_2540, ? extends class_8710> codec(class_2960 id) {
        class_9139<? super class_2540, ? extends class_8710> codec = codecs.get(id);
        if (codec == null) {
            throw new IllegalArgumentException("Payload " + id + " is not registered " + direction);
        }
        return codec;
    }
}
