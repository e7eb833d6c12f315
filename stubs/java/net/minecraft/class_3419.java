// Stand-in for Minecraft's sound categories: the music category.
package net.minecraft;

public enum class_3419 {
    field_15253 // music
}
