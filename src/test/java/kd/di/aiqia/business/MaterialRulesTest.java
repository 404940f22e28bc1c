/*
 * Runs material scenarios through HostRunner and checks two rules. The first is which property the
 * material query plugin asks the user to clarify when a name matches several materials. The second
 * is how the average-price service builds a dated price series over a span, and its max, min and
 * average for one customer and material.
 */
package kd.di.aiqia.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;

import kd.di.aiqia.business.job.AvgPriceOfCustomerMaterialsServiceImpl;
import kd.di.aiqia.business.job.bo.AvgPriceOfCustomerMaterialsRespDTO;
import kd.di.aiqia.common.utils.JsonUtils;
import org.junit.jupiter.api.Test;
import standin.HostRunner;

class MaterialRulesTest {

    /** Brand, then category, then name, then model: the first with two distinct non-blank values; a blank one isn't an option. */
    @Test
    void clarifiesByTheFirstPropertyWithTwoValues() {
        // "check valve" matches ids 1 and 2, which share brand Valco but differ in category
        // (Valves, Spares), so category is chosen. "pipe clamp" matches ids 3 and 4, but only 4
        // has goods info, so its lone brand and category give one option each, names are equal,
        // and model is chosen.
        String out = String.join("\n", HostRunner.run("""
                {"data": {"bd_material": [{"id": 1, "name": "Check valve", "modelnum": "CV-15"}, {"id": 2, "name": "Check valve", "modelnum": "CV-15"},
                  {"id": 3, "name": "Pipe clamp", "modelnum": "PC-20"}, {"id": 4, "name": "Pipe clamp", "modelnum": "PC-25"}],
                 "aiqa_goodsinfo": [{"id": 11, "material": {"entity": "bd_material", "id": 1}, "brand": "Valco", "category": "Valves"},
                  {"id": 12, "material": {"entity": "bd_material", "id": 2}, "brand": "Valco", "category": "Spares"},
                  {"id": 14, "material": {"entity": "bd_material", "id": 4}, "brand": "Clampco", "category": "Clamps"}]},
                 "steps": [{"gpt": "kd.di.aiqia.formplugin.material.MaterialPropQueryPlugin", "params": {"materialName": "check valve"}},
                  {"gpt": "kd.di.aiqia.formplugin.material.MaterialPropQueryPlugin", "params": {"materialName": "pipe clamp"}}]}"""));
        // The clarify item is JSON serialized into a string inside the output, so its quotes
        // appear escaped.
        assertTrue(out.contains("\"dim\":\"category\",\"totalCount\":\"2\"") && out.contains("\\\"clarifyType\\\":\\\"7\\\",\\\"clarifyContent\\\":\\\"Spares\\\""), out);
        // Both model numbers of the pipe clamps must be offered.
        assertTrue(out.contains("\"dim\":\"modelnum\",\"totalCount\":\"2\"") && out.contains("PC-20") && out.contains("PC-25"), out);
    }

    @Test
    void avgPricesKeepTheSpan() {
        StringBuilder rows = new StringBuilder();
        // Offsets 1, 0, -6 and -7 days get prices 10 - day, giving tomorrow 9, today 10, six days
        // ago 16 and seven days ago 17.
        for (int day : new int[]{1, 0, -6, -7}) {
            rows.append(String.format("{\"customerid\": 1, \"materialid\": 2, \"priceandtaxavg\": %d, \"bizdate\": \"%s\"},", 10 - day, LocalDate.now().plusDays(day)));
        }
        // An extra row for material 3 on the same customer must not be counted for material 2.
        HostRunner.run("{\"data\": {\"aiqa_avgprice_cusmats\": [" + rows + "{\"customerid\": 1, \"materialid\": 3, \"priceandtaxavg\": 1, \"bizdate\": \""
                + LocalDate.now() + "\"}]}}");
        AvgPriceOfCustomerMaterialsServiceImpl service = new AvgPriceOfCustomerMaterialsServiceImpl();
        AvgPriceOfCustomerMaterialsRespDTO dto = service.queryAvgPriceOfCustomerMaterials("last_7_days", 1, 2);
        // last_7_days keeps only six days ago and today, dropping tomorrow and seven days ago,
        // with dates ascending, so the prices are [16, 10].
        assertEquals(LocalDate.now().minusDays(6) + "," + LocalDate.now() + "=[16, 10]", String.join(",", dto.getDates()) + "=" + dto.getPrices());
        // The extremes use all four rows of material 2, not only the span: max 17, min 9, average
        // (9+10+16+17)/4 = 52/4 = 13.00 with two decimals.
        assertEquals("{\"max\":17,\"min\":9,\"avg\":13.00}", JsonUtils.serializeObject(service.getMaxMinAvgPrice(1, 2)));
    }
}
