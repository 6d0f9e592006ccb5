// Stand-in for the Fabric loader's ModInitializer: the host calls onInitialize() once when it loads a mod.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
