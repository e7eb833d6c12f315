// Stand-in for Minecraft's music tracker. The stand-in game plays no music of its own, so stopping
// it leaves nothing playing; the mod's muting shows in the options' music volume.
package net.minecraft;

public class class_1142 {
    public void method_4859() {
    }
}
