/*
 * Holds the transfer pricing data of an order declaration as five XML attributes on a transfer
 * element: discount level and type, id, model and price. The static factory create copies these
 * five values from a TransferSummary. equals and hashCode both compare exactly these five fields,
 * so two transfers with the same values match as keys in hash-based collections.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

@Root(name = "transfer")
public class OrderDeclarationTransfer implements Serializable {

    @Attribute(name = "discount_level")
    private int discountLevel;

    @Attribute(name = "discount_type")
    private String discountType;

    @Attribute
    private int id;

    @Attribute
    private int model;

    @Attribute(name = "price")
    private int price;

    /**
     * Reads each value from the summary through its getter; a null summary fails with a
     * NullPointerException on the first call.
     */
    public static OrderDeclarationTransfer create(TransferSummary transferSummary) {
        OrderDeclarationTransfer orderDeclarationTransfer = new OrderDeclarationTransfer();
        orderDeclarationTransfer.setDiscountLevel(transferSummary.getDiscountLevel());
        orderDeclarationTransfer.setDiscountType(transferSummary.getDiscountType());
        orderDeclarationTransfer.setId(transferSummary.getId());
        orderDeclarationTransfer.setModel(transferSummary.getModel());
        orderDeclarationTransfer.setPrice(transferSummary.getPrice());


        return orderDeclarationTransfer;
    }

    /**
     * Combines the four ints and the discount type with a multiplier of 31; a null discount type
     * contributes 0, which keeps the result consistent with equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + price;
        result = prime * result + id;
        result = prime * result + model;
        result = prime * result + ((discountType == null) ? 0 : discountType.hashCode());
        result = prime * result + discountLevel;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Compares exact runtime classes, so an instance of a subclass never equals an instance of
        // this class.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        OrderDeclarationTransfer other = (OrderDeclarationTransfer) obj;
        if (price != other.price || id != other.id || model != other.model
                || discountLevel != other.discountLevel) {
            return false;
        }
        // Compares the discount types null-safely, so two transfers whose types are both null
        // count as equal.
        return discountType == null ? other.discountType == null
                : discountType.equals(other.discountType);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getModel() {
        return model;
    }

    public void setModel(int model) {
        this.model = model;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public String getDiscountType() {
        return discountType;
    }

    public void setDiscountType(String discountType) {
        this.discountType = discountType;
    }

    public int getDiscountLevel() {
        return discountLevel;
    }

    public void setDiscountLevel(int discountLevel) {
        this.discountLevel = discountLevel;
    }

}
