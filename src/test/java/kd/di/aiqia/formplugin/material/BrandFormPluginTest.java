/*
 * Opens the goods-info bill with BrandFormPlugin and saves it three times, checking that a save is
 * cancelled with an error only when the chosen material already has goods info with a brand, while
 * a form without a material or with an unbranded material saves.
 */
package kd.di.aiqia.formplugin.material;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.HostRunner;

class BrandFormPluginTest {

    @Test
    void saveIsCancelledOnlyWhenTheMaterialAlreadyHasABrand() {
        // Material 101 already has brand Acme; 102 has no goods info.
        List<String> out = HostRunner.run("""
                {"data": {"bd_material": [{"id": 101}, {"id": 102}],
                          "aiqa_goodsinfo": [{"id": 1, "material": {"entity": "bd_material", "id": 101}, "brand": "Acme"}]},
                 "steps": [
                  {"open": "kd.di.aiqia.formplugin.material.BrandFormPlugin", "form": "aiqa_goodsinfo", "view": "bill", "values": {"brand": "B"}},
                  {"operate": "save"},
                  {"change": "material", "value": {"entity": "bd_material", "id": 101}},
                  {"operate": "save"},
                  {"open": "kd.di.aiqia.formplugin.material.BrandFormPlugin", "form": "aiqa_goodsinfo", "view": "bill"},
                  {"change": "material", "value": {"entity": "bd_material", "id": 102}},
                  {"operate": "save"}]}""");
        // The first save has no material chosen and still goes through.
        assertTrue(out.get(2).startsWith("  operation save done"));
        // Choosing 101, which already has a brand, makes the save show this error.
        assertEquals("  error notification: 该物料存在品牌，无法再新增品牌。", out.get(5));
        assertEquals("  operation save cancelled", out.get(6));
        // On a fresh form, material 102 has no brand, so the save goes through.
        assertTrue(out.get(10).startsWith("  operation save done"));
        // Three aiqa_goodsinfo lines are expected, matching the seeded row plus the two saves that
        // went through.
        assertEquals(3, out.stream().filter(l -> l.startsWith("aiqa_goodsinfo:")).count());
    }
}
