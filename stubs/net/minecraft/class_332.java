// Stand-in for Minecraft's draw context (class_332): the screen. It keeps what is drawn, so a run can
// print it and a test can read it.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_332 {
    private final int width;
    private final int height;
    // x1, y1, x2, y2, argb of each filled rectangle
    public final List<int[]> fills = new ArrayList<>();
    public final List<String> texts = new ArrayList<>();

    public class_332(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int method_51421() {
        return width;
    }

    public int method_51443() {
        return height;
    }

    public void method_25294(int x1, int y1, int x2, int y2, int argb) {
        fills.add(new int[] {x1, y1, x2, y2, argb});
    }

    /**
     * Keeps only the text and drops x, y and colour, unlike Minecraft, which draws it there.
     */
    public int method_25303(class_327 textRenderer, String text, int x, int y, int rgb) {
        texts.add(text);
        return x + textRenderer.method_1727(text);
    }

    @Override
    public String toString() {
        StringBuilder frame = new StringBuilder();
        for (int[] f : fills) {
            frame.append(String.format("fill (%d,%d)-(%d,%d) %08x%n", f[0], f[1], f[2], f[3], f[4]));
        }
        for (String text : texts) {
            frame.append("text ").append(text).append('\n');
        }
        return frame.toString();
    }
}
