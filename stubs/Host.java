// Stand-in for the host (the Fabric loader and the game): loads the mod, then renders a HUD frame each
// second (tickDelta 20, a second of game ticks) on an 854x480 screen and prints what it draws.
import me.alex_s168.PlayerCTL;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_332;

public class Host {
    public static void main(String[] args) throws InterruptedException {
        PlayerCTL.INSTANCE.onInitialize();
        while (true) {
            Thread.sleep(1000);
            class_332 screen = new class_332(854, 480);
            HudRenderCallback.EVENT.invoker().onHudRender(screen, 20f);
            System.out.println(screen);
        }
    }
}
