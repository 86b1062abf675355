package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A position of an order declaration: an article in a quantity with its add-on parts. In a
 * calculation response the server adds the unit price and the charged total. The cart keeps the
 * order the position was made from beside it (not sent).
 */
@Root(name = "orderposition")
public class OrderPosition implements Serializable {

	/**
	 * The add-on parts of a position.
	 */
	@Root(name = "parts")
	public static class Parts implements Serializable {
		@ElementList(entry = "part")
		private List<OrderPositionPart> parts = new ArrayList<>();

		public List<OrderPositionPart> getParts() {
			return parts;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Parts && Objects.equals(parts, ((Parts) o).parts);
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(parts);
		}
	}

	@Attribute(name = "pos")
	private Integer pos;

	@Attribute(name = "art_id")
	private Integer artId;

	@Attribute(name = "quantity")
	private Integer quantity;

	@Attribute(name = "price")
	private Long price;

	@Attribute(name = "total_price")
	private Long totalPrice;

	@Element(name = "parts")
	private Parts parts;

	private transient Object wdyOrderPayload;

	public OrderPosition() {
	}

	/**
	 * @param parts the add-on parts; null or empty for none
	 */
	public OrderPosition(Integer pos, Integer artId, Integer quantity, List<OrderPositionPart> parts) {
		this.pos = pos;
		this.artId = artId;
		this.quantity = quantity;
		if (parts != null && !parts.isEmpty()) {
			this.parts = new Parts();
			this.parts.parts.addAll(parts);
		}
	}

	public Integer getPos() {
		return pos;
	}

	public Integer getArtId() {
		return artId;
	}

	public Integer getQuantity() {
		return quantity;
	}

	public Long getPrice() {
		return price;
	}

	public Long getTotalPrice() {
		return totalPrice;
	}

	/**
	 * Null when the position has no parts.
	 */
	public Parts getParts() {
		return parts;
	}

	public Object getWdyOrderPayload() {
		return wdyOrderPayload;
	}

	public void setWdyOrderPayload(Object wdyOrderPayload) {
		this.wdyOrderPayload = wdyOrderPayload;
	}

	/**
	 * Hash over what a coupon's validity depends on: article, quantity and the parts' articles
	 * and quantities.
	 */
	public int getHashDataForCouponValidation() {
		int result = 31 + Objects.hashCode(artId);
		result = 31 * result + Objects.hashCode(quantity);
		if (parts != null) {
			for (OrderPositionPart part : parts.getParts()) {
				result = 31 * result + Objects.hashCode(part.getArtId());
				result = 31 * result + Objects.hashCode(part.getQuantity());
			}
		}
		return result;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof OrderPosition)) {
			return false;
		}
		OrderPosition p = (OrderPosition) o;
		return Objects.equals(pos, p.pos) && Objects.equals(artId, p.artId) && Objects.equals(quantity, p.quantity)
				&& Objects.equals(price, p.price) && Objects.equals(totalPrice, p.totalPrice) && Objects.equals(parts, p.parts);
	}

	@Override
	public int hashCode() {
		return Objects.hash(pos, artId, quantity, price, totalPrice, parts);
	}
}
