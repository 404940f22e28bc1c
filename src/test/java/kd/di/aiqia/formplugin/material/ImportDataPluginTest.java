/*
 * Imports the same four rows through ImportDataPlugin under each import type and compares the
 * joined output. Under override a row is rejected when its material is already synced or its
 * number is missing; under new all four rows are saved.
 */
package kd.di.aiqia.formplugin.material;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import standin.HostRunner;

class ImportDataPluginTest {

    /**
     * Rows: M-101 (sync status 1), a blank number, no material at all, and M-102 (sync status 0);
     * %s takes the import type.
     */
    private static final String SCENARIO = """
            {"data": {"bd_material": [{"id": 101, "number": "M-101"}, {"id": 102, "number": "M-102"}],
                      "aiqa_vector_sync": [{"id": 11, "material": {"entity": "bd_material", "id": 101}, "syncstatus": "1"},
                                           {"id": 12, "material": {"entity": "bd_material", "id": 102}, "syncstatus": "0"}]},
             "steps": [{"import": "kd.di.aiqia.formplugin.material.ImportDataPlugin", "importType": "%s",
                        "rows": [{"material": {"number": "M-101"}}, {"material": {"number": ""}}, {"name": "x"}, {"material": {"number": "M-102"}}]}]}""";

    /**
     * Error labels start at row 4, so rows 4 to 6 are the first three rows, and only index 3
     * (M-102) is saved under override.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "override|row 4: 该物料已同步;row 5: [编码]为必填项;row 6: [编码]为必填项;import failed 3, saves rows [3]",
        "new|import failed 0, saves rows [0,1,2,3]"})
    void onlyTheNewImportKeepsUnsyncedAndIncompleteRows(String type, String expected) {
        List<String> out = HostRunner.run(String.format(SCENARIO, type));
        // Drops the first output line, joins the rest with ';' and strips the two-space indents.
        assertEquals(expected, String.join(";", out.subList(1, out.size())).replace("  ", ""));
    }
}
