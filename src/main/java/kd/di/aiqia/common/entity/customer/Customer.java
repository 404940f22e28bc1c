/*
 * A plain mutable bean for a customer's id, name, number, phone and address, with one getter and
 * one setter per field and no checks.
 */
package kd.di.aiqia.common.entity.customer;

/** A customer. */
public class Customer {
    /**
     * A boxed id, so null means not set rather than 0.
     */
    private Long id;
    private String name;
    private String number;
    private String phone;
    private String address;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
