package art.arcane.pepsied.villagerordinance.client.condition;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ConditionProfileClipboardCodecTest {
    @Test
    void exportedProfileImportsFromEveryAcceptedForm() {
        ConditionProfileState profile = new ConditionProfileState("Farm", ConditionTextTest.sampleModel());
        String data = ConditionProfileClipboardCodec.exportProfileData(profile);

        String wrapped = data.substring(0, 20) + "\n  " + data.substring(20);
        for (String clipboard : List.of(data, wrapped, "\"" + data + "\"", "profile = \"" + data + "\"")) {
            ConditionProfileClipboardCodec.ImportedProfile imported = ConditionProfileClipboardCodec.importProfileData(clipboard);
            assertNull(imported.embeddedName());
            assertEquals(data, ConditionEditorStateCodec.serialize(imported.model()));
        }

        ConditionProfileClipboardCodec.ImportedProfile fromConfig = ConditionProfileClipboardCodec.importProfileData(
                "condition_profile_2_name = \"Farm \\\"B\\\"\"\ncondition_profile_2_data = \"" + data + "\"\n");
        assertEquals("Farm \"B\"", fromConfig.embeddedName());
        assertEquals(data, ConditionEditorStateCodec.serialize(fromConfig.model()));
    }

    @Test
    void emptyOrForeignClipboardIsRefused() {
        assertEquals("Clipboard is empty",
                assertThrows(IllegalArgumentException.class, () -> ConditionProfileClipboardCodec.importProfileData(" \n ")).getMessage());
        assertEquals("Clipboard is empty",
                assertThrows(IllegalArgumentException.class, () -> ConditionProfileClipboardCodec.importProfileData(null)).getMessage());
        assertEquals("Clipboard did not contain a valid profile export",
                assertThrows(IllegalArgumentException.class, () -> ConditionProfileClipboardCodec.importProfileData("hello there")).getMessage());
    }
}
