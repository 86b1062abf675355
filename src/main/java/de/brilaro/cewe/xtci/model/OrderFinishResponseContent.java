/*
 * Maps the content element of an order finish response: order id, order text, payment details and
 * an access code. The string values are held in InnerElementString wrappers. The access code
 * accessors hide that wrapper and work with plain strings, passing null through in both
 * directions.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

@Root(name = "content")
public class OrderFinishResponseContent implements Serializable {

    @Element(name = "order_id")
    private InnerElementString orderId;
    @Element
    private InnerElementString ordertxt;
    @Element
    private OrderFinishResponsePayment payment;

    /**
     * Unlike the other fields it is package-private, so classes in the same package can reach the
     * wrapper directly.
     */
    @Element()
    InnerElementString access_code;

    public InnerElementString getOrderId() {
        return orderId;
    }

    public void setOrderId(InnerElementString orderId) {
        this.orderId = orderId;
    }

    public InnerElementString getOrdertxt() {
        return ordertxt;
    }

    public void setOrdertxt(InnerElementString ordertxt) {
        this.ordertxt = ordertxt;
    }

    public OrderFinishResponsePayment getPayment() {
        return payment;
    }

    public void setPayment(OrderFinishResponsePayment payment) {
        this.payment = payment;
    }

    /**
     * Returns null when no wrapper is set, otherwise the wrapped string.
     */
    public String getAccessCode() {
        if (access_code == null){
            return null;
        } else {
            return access_code.getValue();
        }
    }

    /**
     * A non-null code is wrapped in a new InnerElementString. Null clears the field rather than
     * wrapping null, so getAccessCode then returns null as well.
     */
    public void setAccessCode(String access_code) {
        if (access_code != null) {
            this.access_code = new InnerElementString(access_code);
        }else{
            this.access_code = null;
        }
    }
}
