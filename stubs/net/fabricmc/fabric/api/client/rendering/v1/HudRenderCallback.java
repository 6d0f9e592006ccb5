// Stand-in for Fabric API's HudRenderCallback: called by the host once a frame to draw the HUD.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_332;

@FunctionalInterface
public interface HudRenderCallback {
    Event<HudRenderCallback> EVENT = new Event<>(callbacks -> (drawContext, tickDelta) -> {
        for (HudRenderCallback callback : callbacks) {
            callback.onHudRender(drawContext, tickDelta);
        }
    });

    void onHudRender(class_332 drawContext, float tickDelta);
}
