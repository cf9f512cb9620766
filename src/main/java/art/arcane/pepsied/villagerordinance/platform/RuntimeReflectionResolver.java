/*
 * Turns names from the source ("named") namespace into classes, fields and methods that exist at
 * runtime, and makes each returned member accessible. Each public resolve call first tries the
 * name as given. If that fails, it asks the active mapping bridge, which is the test override when
 * set and otherwise Fabric's resolver, reached only through reflection. Last, it looks in the
 * static fallback tables, keyed by the runtime owner name plus the member name, and for methods
 * also a parameter descriptor. The only mutable shared state is the volatile test bridge, and each
 * failure ends in an IllegalStateException that keeps the relevant lookup exception as its cause.
 */
package art.arcane.pepsied.villagerordinance.platform;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

// Runtime mappings resolver.
// Resolves named class/field/method references to their runtime names through the
// Fabric mapping resolver when available, falling back to built-in name tables.
public final class RuntimeReflectionResolver {
    /**
     * Passed as the first argument of every Fabric resolver call, so all names handed to the
     * bridge are read as belonging to this namespace.
     */
    private static final String SOURCE_NAMESPACE = "named";
    // Loaded once; null when Fabric Loader is not present.
    private static final MappingBridge FABRIC_MAPPING_BRIDGE = loadFabricMappingBridge();
    /**
     * Keys are named binary names and values are runtime binary names, both using '$' for nested
     * classes as Class.forName expects. This table is consulted only when the bridge left the name
     * unchanged.
     */
    private static final Map<String, String> RUNTIME_CLASS_FALLBACKS = Map.ofEntries(
            Map.entry("net.minecraft.client.Minecraft", "net.minecraft.class_310"),
            Map.entry("net.minecraft.world.entity.ai.gossip.GossipContainer$EntityGossips", "net.minecraft.class_4136$class_4137")
    );
    /**
     * Keys are "ownerBinaryName#fieldName", where the owner is whatever Class.getName() reports at
     * runtime. That is why one field appears under both a named owner and a class_ owner. For
     * example, foodLevel on net.minecraft.class_1646 builds the key
     * "net.minecraft.class_1646#foodLevel" and yields "field_18533", which is then looked up with
     * getDeclaredField on that same owner.
     */
    private static final Map<String, String> RUNTIME_FIELD_FALLBACKS = Map.ofEntries(
            Map.entry("net.minecraft.client.Minecraft#level", "f_91073_"),
            Map.entry("net.minecraft.client.gui.screens.inventory.MerchantScreen#tradeOfferButtons", "f_99118_"),
            Map.entry("net.minecraft.client.gui.screens.inventory.MerchantScreen#scrollOff", "f_99119_"),
            Map.entry("net.minecraft.client.gui.screens.inventory.MerchantScreen#isDragging", "f_99120_"),
            Map.entry("net.minecraft.world.inventory.MerchantMenu#tradeContainer", "f_40028_"),
            Map.entry("net.minecraft.world.inventory.MerchantContainer#selectionHint", "f_40000_"),
            Map.entry("net.minecraft.class_310#level", "field_1687"),
            Map.entry("net.minecraft.class_1728#tradeContainer", "field_7861"),
            Map.entry("net.minecraft.class_1725#selectionHint", "field_7842"),
            Map.entry("net.minecraft.world.entity.ai.gossip.GossipContainer#gossips", "f_26156_"),
            Map.entry("net.minecraft.world.entity.ai.gossip.GossipContainer$EntityGossips#entries", "f_26204_"),
            Map.entry("net.minecraft.world.entity.Mob#goalSelector", "f_21345_"),
            Map.entry("net.minecraft.world.entity.Mob#targetSelector", "f_21346_"),
            Map.entry("net.minecraft.world.entity.npc.villager.Villager#foodLevel", "f_35376_"),
            Map.entry("net.minecraft.world.entity.npc.villager.Villager#lastRestockGameTime", "f_35363_"),
            Map.entry("net.minecraft.world.entity.npc.villager.Villager#numberOfRestocksToday", "f_35364_"),
            Map.entry("net.minecraft.world.entity.npc.villager.Villager#lastRestockCheckDayTime", "f_35365_"),
            Map.entry("net.minecraft.world.entity.npc.villager.Villager#lastTradedPlayer", "f_35375_"),
            Map.entry("net.minecraft.world.entity.npc.villager.Villager#updateMerchantTimer", "f_35373_"),
            Map.entry("net.minecraft.world.entity.npc.villager.Villager#increaseProfessionLevelOnUpdate", "f_35374_"),
            Map.entry("net.minecraft.world.entity.monster.zombie.ZombieVillager#villagerConversionTime", "f_34365_"),
            Map.entry("net.minecraft.world.entity.monster.zombie.ZombieVillager#conversionStarter", "f_34360_"),
            Map.entry("net.minecraft.world.entity.monster.zombie.ZombieVillager#gossips", "f_34361_"),
            Map.entry("net.minecraft.world.item.trading.MerchantOffer#demand", "f_45319_"),
            Map.entry("net.minecraft.server.level.ServerLevel#customSpawners", "f_8558_"),
            Map.entry("net.minecraft.world.entity.npc.wanderingtrader.WanderingTraderSpawner#spawnDelay", "f_35911_"),
            Map.entry("net.minecraft.world.entity.npc.wanderingtrader.WanderingTraderSpawner#spawnChance", "f_35912_"),
            Map.entry("net.minecraft.class_492#tradeOfferButtons", "field_19162"),
            Map.entry("net.minecraft.class_492#scrollOff", "field_19163"),
            Map.entry("net.minecraft.class_492#isDragging", "field_19164"),
            Map.entry("net.minecraft.class_1646#foodLevel", "field_18533"),
            Map.entry("net.minecraft.class_1646#lastRestockGameTime", "field_18537"),
            Map.entry("net.minecraft.class_1646#numberOfRestocksToday", "field_19427"),
            Map.entry("net.minecraft.class_1646#lastRestockCheckDayTime", "field_20332"),
            Map.entry("net.minecraft.class_1646#lastTradedPlayer", "field_18530"),
            Map.entry("net.minecraft.class_1646#updateMerchantTimer", "field_18528"),
            Map.entry("net.minecraft.class_1646#increaseProfessionLevelOnUpdate", "field_18529"),
            Map.entry("net.minecraft.class_1308#goalSelector", "field_6201"),
            Map.entry("net.minecraft.class_1914#demand", "field_18677"),
            Map.entry("net.minecraft.class_1641#villagerConversionTime", "field_7422"),
            Map.entry("net.minecraft.class_1641#conversionStarter", "field_7421"),
            Map.entry("net.minecraft.class_1641#gossips", "field_20299"),
            Map.entry("net.minecraft.class_4136#gossips", "field_18419"),
            Map.entry("net.minecraft.class_4136$class_4137#entries", "field_18420"),
            Map.entry("net.minecraft.class_3218#customSpawners", "field_25141"),
            Map.entry("net.minecraft.class_3990#spawnDelay", "field_17729"),
            Map.entry("net.minecraft.class_3990#spawnChance", "field_17730")
    );
    /**
     * Keys append a parameter-only descriptor built from runtime class names, with no return type.
     * For example, setSelectionHint(int) on class_1728 builds
     * "net.minecraft.class_1728#setSelectionHint(I)". Object parameters in class_ keys are
     * therefore spelled with runtime names such as Lnet/minecraft/class_3218;. Overloads that take
     * different parameters can share one value.
     */
    private static final Map<String, String> RUNTIME_METHOD_FALLBACKS = Map.ofEntries(
            Map.entry("net.minecraft.client.Minecraft#getInstance()", "m_91087_"),
            Map.entry("net.minecraft.class_310#getInstance()", "method_1551"),
            Map.entry("net.minecraft.world.level.Level#registryAccess()", "m_9598_"),
            Map.entry("net.minecraft.world.inventory.MerchantMenu#setSelectionHint(I)", "m_40063_"),
            Map.entry("net.minecraft.class_1937#registryAccess()", "method_30349"),
            Map.entry("net.minecraft.class_1728#setSelectionHint(I)", "method_7650"),
            Map.entry("net.minecraft.class_1725#setSelectionHint(I)", "method_7643"),
            Map.entry("net.minecraft.world.entity.ai.gossip.GossipContainer#update(Lcom/mojang/serialization/Dynamic;)", "m_26177_"),
            Map.entry("net.minecraft.world.entity.ai.gossip.GossipContainer#deserialize(Lcom/mojang/serialization/Dynamic;)", "m_26177_"),
            Map.entry("net.minecraft.world.entity.npc.villager.Villager#updateTrades()", "m_7604_"),
            Map.entry("net.minecraft.world.entity.npc.villager.Villager#updateTrades(Lnet/minecraft/server/level/ServerLevel;)", "m_7604_"),
            Map.entry("net.minecraft.world.entity.npc.villager.Villager#updateSpecialPrices(Lnet/minecraft/world/entity/player/Player;)", "m_35540_"),
            Map.entry("net.minecraft.world.entity.npc.villager.VillagerData#getType()", "m_35560_"),
            Map.entry("net.minecraft.world.entity.npc.villager.VillagerData#setType(Lnet/minecraft/world/entity/npc/VillagerType;)", "m_35567_"),
            Map.entry("net.minecraft.world.entity.npc.villager.Villager#shouldRestock()", "m_35511_"),
            Map.entry("net.minecraft.world.entity.npc.villager.Villager#shouldRestock(Lnet/minecraft/server/level/ServerLevel;)", "m_35511_"),
            Map.entry("net.minecraft.world.entity.npc.villager.Villager#allowedToRestock()", "m_35521_"),
            Map.entry("net.minecraft.world.entity.npc.villager.Villager#restock()", "m_35510_"),
            Map.entry("net.minecraft.world.entity.npc.villager.Villager#shouldIncreaseLevel()", "m_35527_"),
            Map.entry("net.minecraft.world.entity.npc.villager.Villager#increaseMerchantCareer()", "m_35528_"),
            Map.entry("net.minecraft.world.entity.npc.villager.Villager#increaseMerchantCareer(Lnet/minecraft/server/level/ServerLevel;)", "m_35528_"),
            Map.entry("net.minecraft.world.entity.monster.zombie.ZombieVillager#startConverting(Ljava/util/UUID;I)", "m_34383_"),
            Map.entry("net.minecraft.world.entity.npc.villager.VillagerData#type()", "f_435459_"),
            Map.entry("net.minecraft.world.entity.npc.villager.VillagerData#withType(Lnet/minecraft/core/Holder;)", "m_446435_"),
            Map.entry("net.minecraft.class_4136#update(Lcom/mojang/serialization/Dynamic;)", "method_19066"),
            Map.entry("net.minecraft.class_4136#putAll(Lnet/minecraft/class_4136;)", "method_67652"),
            Map.entry("net.minecraft.class_4136#copy()", "method_67658"),
            Map.entry("net.minecraft.class_3850#getType()", "method_16919"),
            Map.entry("net.minecraft.class_3850#setType(Lnet/minecraft/class_3854;)", "method_16922"),
            Map.entry("net.minecraft.class_3850#type()", "comp_3520"),
            Map.entry("net.minecraft.class_3850#withType(Lnet/minecraft/class_6880;)", "method_16922"),
            Map.entry("net.minecraft.class_1646#updateTrades()", "method_7237"),
            Map.entry("net.minecraft.class_1646#updateTrades(Lnet/minecraft/class_3218;)", "method_7237"),
            Map.entry("net.minecraft.class_1646#updateSpecialPrices(Lnet/minecraft/class_1657;)", "method_19192"),
            Map.entry("net.minecraft.class_1646#shouldRestock()", "method_20822"),
            Map.entry("net.minecraft.class_1646#shouldRestock(Lnet/minecraft/class_3218;)", "method_20822"),
            Map.entry("net.minecraft.class_1646#allowedToRestock()", "method_20824"),
            Map.entry("net.minecraft.class_1646#restock()", "method_19182"),
            Map.entry("net.minecraft.class_1646#shouldIncreaseLevel()", "method_19188"),
            Map.entry("net.minecraft.class_1646#increaseMerchantCareer()", "method_16918"),
            Map.entry("net.minecraft.class_1646#increaseMerchantCareer(Lnet/minecraft/class_3218;)", "method_16918"),
            Map.entry("net.minecraft.class_1641#startConverting(Ljava/util/UUID;I)", "method_7199")
    );

    /**
     * When non-null it takes precedence over the Fabric bridge. Being volatile, a value set by a
     * test thread is seen by resolve calls on any thread.
     */
    private static volatile MappingBridge testMappingBridge;

    /**
     * Static-only holder; never instantiated.
     */
    private RuntimeReflectionResolver() {
    }

    /**
     * Trace with no bridge: "net.minecraft.client.Minecraft" is not found, mapClassName returns
     * the input unchanged, the table gives "net.minecraft.class_310", and Class.forName loads
     * that. If neither the bridge nor the table changes the name, the call throws at once with the
     * first ClassNotFoundException, rather than repeating the same lookup.
     */
    public static Class<?> resolveClass(String namedBinaryName) {
        Objects.requireNonNull(namedBinaryName, "namedBinaryName");
        try {
            return Class.forName(namedBinaryName);
        } catch (ClassNotFoundException exactException) {
            String runtimeBinaryName = mapClassName(namedBinaryName);
            // A bridge that returns the input untouched, such as one that does not know the class,
            // counts as no mapping and defers to the table.
            if (runtimeBinaryName.equals(namedBinaryName)) {
                runtimeBinaryName = runtimeFallbackClassName(namedBinaryName);
            }
            // Reached with the name still unchanged only when the bridge and the table both lacked
            // it.
            if (runtimeBinaryName.equals(namedBinaryName)) {
                throw new IllegalStateException("Failed to resolve class " + namedBinaryName, exactException);
            }
            try {
                return Class.forName(runtimeBinaryName);
            } catch (ClassNotFoundException mappedException) {
                throw new IllegalStateException("Failed to resolve class " + namedBinaryName + " (mapped to " + runtimeBinaryName + ")", mappedException);
            }
        }
    }

    /**
     * Searches only fields declared on owner itself, never superclasses. On the bridge path the
     * owner's runtime name is unmapped to its source name. Each declared field's type is turned
     * into a source-namespace descriptor, and the bridge is asked for the runtime name of (owner,
     * namedName, that descriptor). The first field whose actual name equals the answer is
     * returned. The wanted field's type is not known in advance, so each candidate's own type
     * supplies the descriptor.
     */
    public static Field resolveDeclaredField(Class<?> owner, String namedName) {
        Objects.requireNonNull(owner, "owner");
        Objects.requireNonNull(namedName, "namedName");
        try {
            return accessible(owner.getDeclaredField(namedName));
        } catch (NoSuchFieldException exactException) {
            MappingBridge mappingBridge = activeMappingBridge();
            if (mappingBridge != null) {
                String sourceOwnerBinaryName = mappingBridge.unmapClassName(owner.getName());
                for (Field field : owner.getDeclaredFields()) {
                    String mappedName = mappingBridge.mapFieldName(
                            sourceOwnerBinaryName,
                            namedName,
                            descriptor(field.getType(), mappingBridge)
                    );
                    if (field.getName().equals(mappedName)) {
                        return accessible(field);
                    }
                }
            }

            // Reached when there is no bridge or no candidate matched. If the table has an entry
            // but the field is absent, the error carries that lookup's exception. With no entry,
            // the original exception is used.
            String runtimeFallbackName = runtimeFallbackFieldName(owner.getName(), namedName);
            if (runtimeFallbackName != null) {
                try {
                    return accessible(owner.getDeclaredField(runtimeFallbackName));
                } catch (NoSuchFieldException runtimeFallbackException) {
                    throw new IllegalStateException("Failed to resolve field " + owner.getName() + "#" + namedName, runtimeFallbackException);
                }
            }

            throw new IllegalStateException("Failed to resolve field " + owner.getName() + "#" + namedName, exactException);
        }
    }

    /**
     * A null parameter array is treated as no parameters. The clone keeps later changes to the
     * caller's array from affecting the lookups below. Like the field path, only methods declared
     * on owner are searched.
     */
    public static Method resolveDeclaredMethod(Class<?> owner, String namedName, Class<?>... parameterTypes) {
        Objects.requireNonNull(owner, "owner");
        Objects.requireNonNull(namedName, "namedName");
        Class<?>[] safeParameterTypes = parameterTypes == null ? new Class<?>[0] : parameterTypes.clone();
        try {
            return accessible(owner.getDeclaredMethod(namedName, safeParameterTypes));
        } catch (NoSuchMethodException exactException) {
            MappingBridge mappingBridge = activeMappingBridge();
            if (mappingBridge != null) {
                String sourceOwnerBinaryName = mappingBridge.unmapClassName(owner.getName());
                for (Method method : owner.getDeclaredMethods()) {
                    // Only methods with exactly these runtime parameter classes, in order, are
                    // candidates. This mirrors getDeclaredMethod, so the fallback name below is
                    // checked against the same signature.
                    if (Arrays.equals(method.getParameterTypes(), safeParameterTypes)) {
                        // The descriptor uses each candidate's own return type because the caller
                        // gives none. The given parameters and that return type are unmapped to
                        // source names so they match the resolver's entries.
                        String mappedName = mappingBridge.mapMethodName(
                                sourceOwnerBinaryName,
                                namedName,
                                methodDescriptor(method.getReturnType(), mappingBridge, safeParameterTypes)
                        );
                        if (method.getName().equals(mappedName)) {
                            return accessible(method);
                        }
                    }
                }
            }

            // The descriptor is built without a bridge, so class names stay in runtime form and
            // line up with the table keys.
            String runtimeFallbackName = runtimeFallbackMethodName(owner.getName(), namedName, runtimeParameterDescriptor(safeParameterTypes));
            if (runtimeFallbackName != null) {
                try {
                    return accessible(owner.getDeclaredMethod(runtimeFallbackName, safeParameterTypes));
                } catch (NoSuchMethodException runtimeFallbackException) {
                    throw new IllegalStateException("Failed to resolve method " + owner.getName() + "#" + namedName, runtimeFallbackException);
                }
            }

            throw new IllegalStateException("Failed to resolve method " + owner.getName() + "#" + namedName, exactException);
        }
    }

    /**
     * Package-private hook that overrides the Fabric bridge until clearMappingBridgeForTests is
     * called.
     */
    static void setMappingBridgeForTests(MappingBridge mappingBridge) {
        testMappingBridge = mappingBridge;
    }

    static void clearMappingBridgeForTests() {
        testMappingBridge = null;
    }

    /**
     * Returns the input itself when there is no entry, which resolveClass reads as "no mapping".
     */
    static String runtimeFallbackClassName(String namedBinaryName) {
        return RUNTIME_CLASS_FALLBACKS.getOrDefault(namedBinaryName, namedBinaryName);
    }

    /**
     * Returns null when the table has no entry for the owner and field pair.
     */
    static String runtimeFallbackFieldName(String ownerBinaryName, String namedName) {
        return RUNTIME_FIELD_FALLBACKS.get(ownerBinaryName + "#" + namedName);
    }

    /**
     * For example, ("net.minecraft.class_1641", "startConverting", "(Ljava/util/UUID;I)") forms a
     * key that returns "method_7199".
     */
    static String runtimeFallbackMethodName(String ownerBinaryName, String namedName, String runtimeParameterDescriptor) {
        return RUNTIME_METHOD_FALLBACKS.get(ownerBinaryName + "#" + namedName + runtimeParameterDescriptor);
    }

    /**
     * A test bridge set in setMappingBridgeForTests wins over the loaded one.
     */
    private static MappingBridge activeMappingBridge() {
        return testMappingBridge != null ? testMappingBridge : FABRIC_MAPPING_BRIDGE;
    }

    /**
     * With no bridge the name passes through unchanged, which resolveClass then treats as
     * unmapped.
     */
    private static String mapClassName(String namedBinaryName) {
        MappingBridge mappingBridge = activeMappingBridge();
        return mappingBridge == null ? namedBinaryName : mappingBridge.mapClassName(namedBinaryName);
    }

    /**
     * The Fabric loader API is reached entirely through reflection, so this class needs no
     * compile-time Fabric dependency. Each of the four resolver methods is looked up with the
     * namespace as its first String parameter. A missing class or method, or a linkage failure,
     * yields null, leaving only the tables.
     */
    private static MappingBridge loadFabricMappingBridge() {
        try {
            Class<?> fabricLoaderClass = Class.forName("net.fabricmc.loader.api.FabricLoader");
            Object fabricLoader = fabricLoaderClass.getMethod("getInstance").invoke(null);
            Object mappingResolver = fabricLoaderClass.getMethod("getMappingResolver").invoke(fabricLoader);
            Class<?> mappingResolverClass = Class.forName("net.fabricmc.loader.api.MappingResolver");
            Method mapClassName = mappingResolverClass.getMethod("mapClassName", String.class, String.class);
            Method unmapClassName = mappingResolverClass.getMethod("unmapClassName", String.class, String.class);
            Method mapFieldName = mappingResolverClass.getMethod("mapFieldName", String.class, String.class, String.class, String.class);
            Method mapMethodName = mappingResolverClass.getMethod("mapMethodName", String.class, String.class, String.class, String.class);
            return new ReflectiveMappingBridge(mappingResolver, mapClassName, unmapClassName, mapFieldName, mapMethodName);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Builds a JVM method descriptor "(params)return". For example, an int parameter with a void
     * return gives "(I)V". Object types are unmapped to source names through the given bridge.
     */
    private static String methodDescriptor(Class<?> returnType, MappingBridge mappingBridge, Class<?>... parameterTypes) {
        StringBuilder builder = new StringBuilder("(");
        for (Class<?> parameterType : parameterTypes) {
            builder.append(descriptor(parameterType, mappingBridge));
        }
        return builder.append(")").append(descriptor(returnType, mappingBridge)).toString();
    }

    /**
     * Parameter-only descriptor in runtime names. For example, (UUID, int) gives
     * "(Ljava/util/UUID;I)", matching the method table's key suffixes.
     */
    private static String runtimeParameterDescriptor(Class<?>... parameterTypes) {
        StringBuilder builder = new StringBuilder("(");
        for (Class<?> parameterType : parameterTypes) {
            builder.append(descriptor(parameterType, null));
        }
        return builder.append(")").toString();
    }

    /**
     * Builds the JVM field descriptor for one type. Primitives map to single letters, and arrays
     * get one '[' per dimension through recursion, so int[][] gives "[[I". Object types become
     * L...; after optionally unmapping the runtime name to the source namespace.
     */
    private static String descriptor(Class<?> type, MappingBridge mappingBridge) {
        if (type == void.class) {
            return "V";
        }
        if (type == boolean.class) {
            return "Z";
        }
        if (type == byte.class) {
            return "B";
        }
        if (type == char.class) {
            return "C";
        }
        if (type == short.class) {
            return "S";
        }
        if (type == int.class) {
            return "I";
        }
        if (type == long.class) {
            return "J";
        }
        if (type == float.class) {
            return "F";
        }
        if (type == double.class) {
            return "D";
        }
        if (type.isArray()) {
            return "[" + descriptor(type.getComponentType(), mappingBridge);
        }
        // Only dots are replaced, so nested names keep '$'. For example,
        // "net.minecraft.class_4136$class_4137" becomes "Lnet/minecraft/class_4136$class_4137;".
        String sourceBinaryName = mappingBridge == null ? type.getName() : mappingBridge.unmapClassName(type.getName());
        return "L" + sourceBinaryName.replace('.', '/') + ";";
    }

    /**
     * Every member returned by a resolve method passes through here, so private fields and methods
     * can be read or invoked by callers.
     */
    private static <T extends AccessibleObject> T accessible(T member) {
        member.setAccessible(true);
        return member;
    }

    /**
     * The resolver's narrow view of a mapping service, taking and returning dotted binary names.
     * It is package-private so tests can supply their own implementation.
     */
    interface MappingBridge {
        String mapClassName(String namedBinaryName);

        String unmapClassName(String runtimeBinaryName);

        String mapFieldName(String ownerBinaryName, String namedName, String descriptor);

        String mapMethodName(String ownerBinaryName, String namedName, String descriptor);
    }

    /**
     * Holds the Fabric resolver instance and its four looked-up methods. Each call supplies
     * SOURCE_NAMESPACE as the first argument and casts the result to String.
     */
    private record ReflectiveMappingBridge(
            Object mappingResolver,
            Method mapClassName,
            Method unmapClassName,
            Method mapFieldName,
            Method mapMethodName
    ) implements MappingBridge {
        @Override
        public String mapClassName(String namedBinaryName) {
            return (String) invoke(mapClassName, SOURCE_NAMESPACE, namedBinaryName);
        }

        @Override
        public String unmapClassName(String runtimeBinaryName) {
            return (String) invoke(unmapClassName, SOURCE_NAMESPACE, runtimeBinaryName);
        }

        @Override
        public String mapFieldName(String ownerBinaryName, String namedName, String descriptor) {
            return (String) invoke(mapFieldName, SOURCE_NAMESPACE, ownerBinaryName, namedName, descriptor);
        }

        @Override
        public String mapMethodName(String ownerBinaryName, String namedName, String descriptor) {
            return (String) invoke(mapMethodName, SOURCE_NAMESPACE, ownerBinaryName, namedName, descriptor);
        }

        /**
         * Any reflective failure is wrapped in IllegalStateException. Unlike loading, it is not
         * swallowed, so it propagates out of whichever resolve call was using the bridge.
         */
        private Object invoke(Method method, Object... args) {
            try {
                return method.invoke(mappingResolver, args);
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException("Failed to invoke Fabric mapping resolver", exception);
            }
        }
    }
}
