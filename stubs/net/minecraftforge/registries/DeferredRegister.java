// Plain stand-in for Forge's DeferredRegister, which is not served here.
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.eventbus.api.bus.EventBus;

/**
 * Values of one mod for one registry, made and registered when the loader posts that registry's
 * RegisterEvent on the mod's bus group, in the order they were given.
 */
public final class DeferredRegister<T> {
    private final IForgeRegistry<T> registry;
    private final String modId;
    private final Map<RegistryObject<? extends T>, Entry<T>> entries = new LinkedHashMap<>();

    private DeferredRegister(IForgeRegistry<T> registry, String modId) {
        this.registry = registry;
        this.modId = modId;
    }

    public static <T> DeferredRegister<T> create(IForgeRegistry<T> registry, String modId) {
        return new DeferredRegister<>(Objects.requireNonNull(registry, "registry"), Objects.requireNonNull(modId, "modId"));
    }

    public ResourceKey<T> key(String path) {
        return ResourceKey.create(this.registry.getRegistryKey(), Identifier.fromNamespaceAndPath(this.modId, path));
    }

    /**
     * Giving a path twice is not rejected here and just adds a second entry, unlike Forge, which
     * throws for a duplicate name.
     */
    public <I extends T> RegistryObject<I> register(String path, Supplier<I> supplier) {
        ResourceKey<T> key = this.key(path);
        RegistryObject<I> object = new RegistryObject<>(key);
        this.entries.put(object, new Entry<>(key, Objects.requireNonNull(supplier, "supplier")));
        return object;
    }

    /**
     * Calling this twice is not refused in this stub, unlike Forge, which throws.
     */
    public void register(BusGroup modBusGroup) {
        EventBus.create(modBusGroup, RegisterEvent.class).addListener(event -> {
            if (event.registryKey().equals(this.registry.getRegistryKey())) {
                this.entries.forEach(this::registerEntry);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void registerEntry(RegistryObject<? extends T> object, Entry<T> entry) {
        T value = entry.supplier().get();
        this.registry.register(entry.key(), value);
        ((RegistryObject<T>) object).bind(value);
    }

    private record Entry<T>(ResourceKey<T> key, Supplier<? extends T> supplier) {
    }
}
