package kd.di.aiqia.business;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.util.Map;
import java.util.stream.Collectors;

import kd.di.aiqia.business.job.AvgPriceOfCustomerMaterialsServiceImpl;
import kd.di.aiqia.business.job.bo.AvgPriceOfCustomerMaterialsRespDTO;
import kd.di.aiqia.business.material.MaterialExtService;
import kd.di.aiqia.common.entity.material.MaterialSelect;
import kd.di.aiqia.common.utils.JsonUtils;
import kd.di.aiqia.formplugin.material.MaterialActionsTest;
import org.junit.jupiter.api.Test;
import standin.HostRunner;

class MaterialRulesTest {

    private static String pick(Map<String, String> param) {
        MaterialSelect select = new MaterialExtService().getSelectItems(param);
        return select.getPropName().getValue() + select.getList().stream().map(MaterialSelect.SelectItem::getBrand).collect(Collectors.toList())
                + select.getRowList().size();
    }

    @Test
    void clarifiesBrandBeforeNameBeforeModel() {
        HostRunner.run("{" + MaterialActionsTest.DATA + "}");
        assertEquals("brand[Acme, BoltCo, ]5", pick(Map.of()));
        assertEquals("name[Hex bolt, Hex nut]3", pick(Map.of("brand", "acme")));
        assertEquals("modelnum[M8x40, M10x50]2", pick(Map.of("brand", "Acme", "name", "bolt")));
        assertEquals("id[]1", pick(Map.of("category", "Nuts")));
    }

    @Test
    void avgPricesKeepTheSpan() {
        StringBuilder rows = new StringBuilder();
        for (int day : new int[]{1, 0, -6, -7}) {
            rows.append(String.format("{\"customerid\": 1, \"materialid\": 2, \"priceandtaxavg\": %d, \"bizdate\": \"%s\"},", 10 - day, LocalDate.now().plusDays(day)));
        }
        HostRunner.run("{\"data\": {\"aiqa_avgprice_cusmats\": [" + rows + "{\"customerid\": 1, \"materialid\": 3, \"priceandtaxavg\": 1, \"bizdate\": \""
                + LocalDate.now() + "\"}]}}");
        AvgPriceOfCustomerMaterialsServiceImpl service = new AvgPriceOfCustomerMaterialsServiceImpl();
        AvgPriceOfCustomerMaterialsRespDTO dto = service.queryAvgPriceOfCustomerMaterials("last_7_days", 1, 2);
        assertEquals(LocalDate.now().minusDays(6) + "," + LocalDate.now() + "=[16, 10]", String.join(",", dto.getDates()) + "=" + dto.getPrices());
        assertEquals("{\"max\":17,\"min\":9,\"avg\":13.00}", JsonUtils.serializeObject(service.getMaxMinAvgPrice(1, 2)));
    }
}
