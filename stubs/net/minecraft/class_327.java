// Stand-in for Minecraft's text renderer (class_327): a font 9 high with a fixed width per character.
package net.minecraft;

public class class_327 {
    public final int field_2000 = 9;

    public int method_1727(String text) {
        // Every character is 6 wide here, unlike Minecraft, whose widths vary by glyph.
        return 6 * text.length();
    }
}
