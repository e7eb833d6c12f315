// Stand-in for Minecraft's text formatting: the colours the mod uses.
package net.minecraft;

public enum class_124 {
    field_1054, // yellow
    field_1060, // green
    field_1061, // red
    field_1065, // gold
    field_1075, // aqua
    field_1076, // light purple
    field_1080  // gray
}
