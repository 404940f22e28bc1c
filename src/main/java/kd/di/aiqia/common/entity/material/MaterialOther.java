/*
 * Has the same fields as Material minus the url, but id and qty are held as strings. Values
 * therefore stay unparsed, and any number conversion is left to the code that reads them.
 */
package kd.di.aiqia.common.entity.material;

/** A material with every field as text. */
public class MaterialOther {
    /**
     * Text, so an empty or non-numeric id is stored as given.
     */
    private String id;
    private String uniCode;
    private String materialName;
    private String brand;
    private String category;
    private String specification;
    /**
     * Kept as written, so "2.5" stays "2.5" with no rounding.
     */
    private String qty;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUniCode() {
        return uniCode;
    }

    public void setUniCode(String uniCode) {
        this.uniCode = uniCode;
    }

    public String getMaterialName() {
        return materialName;
    }

    public void setMaterialName(String materialName) {
        this.materialName = materialName;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getSpecification() {
        return specification;
    }

    public void setSpecification(String specification) {
        this.specification = specification;
    }

    public String getQty() {
        return qty;
    }

    public void setQty(String qty) {
        this.qty = qty;
    }
}
