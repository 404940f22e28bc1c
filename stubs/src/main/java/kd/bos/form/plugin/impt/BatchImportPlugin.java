// Stand-in for the host platform (kd.bos API): the base of import plug-ins; the import engine calls
// beforeSave with the rows it is about to save.
package kd.bos.form.plugin.impt;

import java.util.List;

import kd.bos.entity.plugin.ImportLogger;

public class BatchImportPlugin {

    protected ImportContext ctx;

    public void setContext(ImportContext ctx) {
        this.ctx = ctx;
    }

    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
    }
}
