// Stand-in for Minecraft's option: a value that can be set.
package net.minecraft;

public class class_7172<T> {
    volatile T value;

    class_7172(T value) {
        this.value = value;
    }

    public void method_41748(T value) {
        this.value = value;
    }
}
