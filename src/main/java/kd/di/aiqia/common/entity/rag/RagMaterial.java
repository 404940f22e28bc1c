/*
 * Holds the material fields attached to a knowledge-base chunk. All of them are strings, the id
 * included, so no conversion happens here, and the setters store any value, null included.
 */
package kd.di.aiqia.common.entity.rag;

/** The material details of a knowledge-base chunk. */
public class RagMaterial {
    /**
     * Text, unlike the numeric ids in EditMaterial, so an id appears as "1001" rather than 1001.
     */
    private String materialId;
    private String materialName;
    private String brand;
    private String specification;
    private String picture;

    public String getMaterialId() {
        return materialId;
    }

    public void setMaterialId(String materialId) {
        this.materialId = materialId;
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

    public String getSpecification() {
        return specification;
    }

    public void setSpecification(String specification) {
        this.specification = specification;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }
}
