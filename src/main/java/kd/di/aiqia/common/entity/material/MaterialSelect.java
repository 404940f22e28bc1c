/*
 * Groups the property on which materials differ, the raw query rows behind it and the options to
 * offer. The nested enum names the properties, and SelectItem is one option.
 */
package kd.di.aiqia.common.entity.material;

import java.util.List;

import kd.bos.algo.Row;

/** The property on which matching materials differ, with its options. */
public class MaterialSelect {
    private PropName propName;
    /**
     * Rows of type kd.bos.algo.Row, stored as the list handed in.
     */
    private List<Row> rowList;
    private List<SelectItem> list;

    public PropName getPropName() {
        return propName;
    }

    public void setPropName(PropName propName) {
        this.propName = propName;
    }

    public List<Row> getRowList() {
        return rowList;
    }

    public void setRowList(List<Row> rowList) {
        this.rowList = rowList;
    }

    public List<SelectItem> getList() {
        return list;
    }

    public void setList(List<SelectItem> list) {
        this.list = list;
    }

    /** A material property. */
    public enum PropName {
        /**
         * Each constant carries its lowercase key; for example, MODELNUM gives "modelnum".
         */
        NAME("name"), BRAND("brand"), MODELNUM("modelnum"), ID("id"), CATEGORY("category");

        private final String value;

        PropName(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /** One option of the property. */
    public static class SelectItem {
        /**
         * An option carries only a brand text, whatever propName is.
         */
        private String brand;

        public String getBrand() {
            return brand;
        }

        public void setBrand(String brand) {
            this.brand = brand;
        }
    }
}
