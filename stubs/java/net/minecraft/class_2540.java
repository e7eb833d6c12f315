// Stand-in for Minecraft's packet buffer: writes go to a growing byte array, reads come back in the
// same order from the bytes it was made with. Strings and byte arrays are length-prefixed.
package net.minecraft;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class class_2540 {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteBuffer in;

    public class_2540() {
        this.in = ByteBuffer.allocate(0);
    }

    public class_2540(byte[] data) {
        this.in = ByteBuffer.wrap(data);
    }

    public class_2540 method_10813(byte[] value) {
        out.writeBytes(ByteBuffer.allocate(4).putInt(value.length).array());
        out.writeBytes(value);
        return this;
    }

    public class_2540 method_10814(String value) {
        return method_10813(value.getBytes(StandardCharsets.UTF_8));
    }

    public class_2540 method_52964(boolean value) {
        out.write(value ? 1 : 0);
        return this;
    }

    public byte[] method_10795() {
        byte[] value = new byte[in.getInt()];
        in.get(value);
        return value;
    }

    public String method_19772() {
        return new String(method_10795(), StandardCharsets.UTF_8);
    }

    public boolean readBoolean() {
        return in.get() != 0;
    }

    public byte[] toByteArray() {
        return out.toByteArray();
    }
}
