/*
 * Checks how RuntimeReflectionResolver turns names into runtime classes, fields and methods: by
 * exact name, through an installed MappingBridge, through built-in fallback tables, or by throwing
 * IllegalStateException. The bridge is static state set with setMappingBridgeForTests and cleared
 * after every test, so one test's bridge never reaches another. Target supplies a private field
 * and method under runtime-style names. TestBridge maps source names onto them and records every
 * member query it receives, so a test can check the exact descriptors the resolver builds.
 */
package art.arcane.pepsied.villagerordinance.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class RuntimeReflectionResolverTest {
    @SuppressWarnings("unused")
    static final class Target {
        private int field_7;

        /**
         * Its parameters (int, Target[]) reach the bridge as
         * (I[Lsource/Target;)Ljava/lang/String;. The array element class must therefore be
         * unmapped back to source.Target before the descriptor is built.
         */
        private String method_9(int count, Target[] others) {
            return "mapped " + count;
        }
    }

    /** Maps the source names "source.Target", "level" and "describe" to this test's runtime names. */
    private static final class TestBridge implements RuntimeReflectionResolver.MappingBridge {
        /**
         * Holds every member query in call order, written as owner#name plus descriptor. Field
         * entries put a colon before the descriptor; method entries do not, since a method
         * descriptor starts with its own parenthesis.
         */
        final List<String> descriptors = new ArrayList<>();

        @Override
        public String mapClassName(String namedBinaryName) {
            // Only source.Target is mapped; any other name passes through unchanged, so
            // missing.Type stays missing and fails to load.
            return namedBinaryName.equals("source.Target") ? Target.class.getName() : namedBinaryName;
        }

        @Override
        public String unmapClassName(String runtimeBinaryName) {
            // The inverse of mapClassName. The recorded descriptors show the resolver uses it,
            // since owners and array types reach the bridge in source names.
            return runtimeBinaryName.equals(Target.class.getName()) ? "source.Target" : runtimeBinaryName;
        }

        @Override
        public String mapFieldName(String ownerBinaryName, String namedName, String descriptor) {
            descriptors.add(ownerBinaryName + "#" + namedName + ":" + descriptor);
            // Maps only when owner, name and type descriptor all match. An unmatched query returns
            // the name as given, so lookup then succeeds only if that name really exists at
            // runtime.
            return ownerBinaryName.equals("source.Target") && namedName.equals("level") && descriptor.equals("I") ? "field_7" : namedName;
        }

        @Override
        public String mapMethodName(String ownerBinaryName, String namedName, String descriptor) {
            descriptors.add(ownerBinaryName + "#" + namedName + descriptor);
            // Keyed on the name plus the full descriptor, return type included. describe with a
            // long parameter gets a different descriptor, stays unmapped and so fails lookup.
            return namedName.equals("describe") && descriptor.equals("(I[Lsource/Target;)Ljava/lang/String;") ? "method_9" : namedName;
        }
    }

    @AfterEach
    void clearBridge() {
        // Clears the static bridge so a bridge set in one test cannot change resolution in the
        // next.
        RuntimeReflectionResolver.clearMappingBridgeForTests();
    }

    @Test
    void exactNamesResolveWithoutMapping() throws Exception {
        // With no bridge installed, names are looked up exactly as given.
        assertEquals(String.class, RuntimeReflectionResolver.resolveClass("java.lang.String"));
        Field field = RuntimeReflectionResolver.resolveDeclaredField(Target.class, "field_7");
        field.setInt(new Target(), 3);
        Method method = RuntimeReflectionResolver.resolveDeclaredMethod(Target.class, "method_9", int.class, Target[].class);
        // The null fills the Target[] argument, which the method does not read.
        assertEquals("mapped 4", method.invoke(new Target(), 4, null));
    }

    @Test
    void namedMembersResolveThroughTheMappingBridgeWithSourceDescriptors() throws Exception {
        TestBridge bridge = new TestBridge();
        RuntimeReflectionResolver.setMappingBridgeForTests(bridge);

        assertEquals(Target.class, RuntimeReflectionResolver.resolveClass("source.Target"));
        assertEquals("field_7", RuntimeReflectionResolver.resolveDeclaredField(Target.class, "level").getName());
        Method method = RuntimeReflectionResolver.resolveDeclaredMethod(Target.class, "describe", int.class, Target[].class);
        assertEquals("mapped 5", method.invoke(new Target(), 5, null));
        // Exactly one bridge query is recorded per member, and none for the class. Both owner and
        // array type appear in source names, which shows the resolver unmaps runtime classes
        // before asking.
        assertEquals(List.of("source.Target#level:I", "source.Target#describe(I[Lsource/Target;)Ljava/lang/String;"), bridge.descriptors);
    }

    @Test
    void fallbackTablesAreKeyedByRuntimeOwnerAndParameters() {
        // The fallback tables answer without any bridge. An unknown class name comes back
        // unchanged, while an unknown member gives null.
        assertEquals("net.minecraft.class_310", RuntimeReflectionResolver.runtimeFallbackClassName("net.minecraft.client.Minecraft"));
        assertEquals("unknown.Name", RuntimeReflectionResolver.runtimeFallbackClassName("unknown.Name"));
        assertEquals("field_1687", RuntimeReflectionResolver.runtimeFallbackFieldName("net.minecraft.class_310", "level"));
        // The field table is keyed by owner name as well, so the same field level gives a
        // different runtime name under each owner name.
        assertEquals("f_91073_", RuntimeReflectionResolver.runtimeFallbackFieldName("net.minecraft.client.Minecraft", "level"));
        assertNull(RuntimeReflectionResolver.runtimeFallbackFieldName("net.minecraft.class_310", "player"));
        // Method keys hold only the parameter list, with no return type.
        assertEquals("method_7650", RuntimeReflectionResolver.runtimeFallbackMethodName("net.minecraft.class_1728", "setSelectionHint", "(I)"));
        // Two different parameter lists of updateTrades resolve to the same value.
        assertEquals(
                RuntimeReflectionResolver.runtimeFallbackMethodName("net.minecraft.class_1646", "updateTrades", "()"),
                RuntimeReflectionResolver.runtimeFallbackMethodName("net.minecraft.class_1646", "updateTrades", "(Lnet/minecraft/class_3218;)")
        );
        // A parameter list that is not in the table gives null rather than a match on the name
        // alone.
        assertNull(RuntimeReflectionResolver.runtimeFallbackMethodName("net.minecraft.class_1728", "setSelectionHint", "(J)"));
    }

    @Test
    void unresolvableNamesFailWithIllegalStateException() {
        RuntimeReflectionResolver.setMappingBridgeForTests(new TestBridge());
        // Every unresolvable case must surface as IllegalStateException, so a raw checked
        // exception such as ClassNotFoundException would fail the assertion.
        assertThrows(IllegalStateException.class, () -> RuntimeReflectionResolver.resolveClass("missing.Type"));
        assertThrows(IllegalStateException.class, () -> RuntimeReflectionResolver.resolveDeclaredField(Target.class, "absent"));
        assertThrows(IllegalStateException.class, () -> RuntimeReflectionResolver.resolveDeclaredMethod(Target.class, "describe", long.class));
    }
}
