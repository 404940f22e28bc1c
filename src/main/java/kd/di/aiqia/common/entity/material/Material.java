/*
 * A mutable bean describing a material: its name, brand, category, specification, quantity and
 * url, plus a code and an id. The setters accept any value without checks.
 */
package kd.di.aiqia.common.entity.material;

import java.math.BigDecimal;

/** A material. */
public class Material {
    /**
     * A primitive, so an unset id reads as 0.
     */
    private long id;
    private String uniCode;
    private String materialName;
    private String brand;
    private String category;
    private String specification;
    /**
     * BigDecimal keeps quantities such as 2.50 exact, including their scale.
     */
    private BigDecimal qty;
    private String url;

    public long getId() {
        return id;
    }

    public void setId(long id) {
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

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
