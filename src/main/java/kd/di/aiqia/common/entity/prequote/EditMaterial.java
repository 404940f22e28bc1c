/*
 * One row of the material table exchanged with the chat page as JSON. PreQuoteService reads and
 * rewrites these rows when it edits a pre-quotation and when it fills in prices.
 */
package kd.di.aiqia.common.entity.prequote;

import java.math.BigDecimal;

/** A material row of a pre-quotation. */
public class EditMaterial {
    /**
     * Links the row to a bill entry. A null or unknown id makes editPreQuote add a new entry, and
     * after the save the field is overwritten with the saved entry's id.
     */
    private Long entryId;
    /**
     * Converted to a long by editPreQuote, where 0 clears the entry's material.
     */
    private Long materialId;
    /**
     * editPreQuote writes neither this field nor picture to the bill.
     */
    private String number;
    private String materialName;
    private String brand;
    private String specification;
    private String category;
    private BigDecimal qty;
    /**
     * queryUnitPrice sets it only when a price row exists for the customer and material.
     */
    private BigDecimal unitPrice;
    private String picture;

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public Long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(Long materialId) {
        this.materialId = materialId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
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

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public BigDecimal getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(BigDecimal unitPrice) {
        this.unitPrice = unitPrice;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }
}
