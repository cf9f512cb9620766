package art.arcane.pepsied.villagerordinance.config;

import java.util.Objects;

/**
 * The config in force. Both models start at their defaults, so readers work before any file is
 * loaded (a dedicated server never loads the client file).
 */
public final class VillagerOrdinanceConfigState {
    /**
     * Volatile so a model installed on one thread is seen by readers on any other; installing
     * swaps the whole reference.
     */
    private static volatile ClientConfigModel client = ClientConfigModel.defaults();
    private static volatile ServerConfigModel server = ServerConfigModel.defaults();

    private VillagerOrdinanceConfigState() {
    }

    public static ClientConfigModel client() {
        return client;
    }

    public static ServerConfigModel server() {
        return server;
    }

    public static GameplayConfigModel gameplay() {
        return server.gameplay();
    }

    /**
     * Stores the sanitized form of the model, not the one passed in; a null config throws
     * NullPointerException and leaves the current model in place.
     */
    public static void installClientConfig(ClientConfigModel config) {
        client = Objects.requireNonNull(config, "config").sanitized();
    }

    public static void installServerConfig(ServerConfigModel config) {
        server = Objects.requireNonNull(config, "config").sanitized();
    }
}
