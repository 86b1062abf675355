/*
 * Maps a part element, with article id, quantity, file size and price as attributes. The
 * three-argument constructor builds a part for a request and leaves price null; value equality
 * covers all four fields.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.Objects;

/**
 * An add-on of an order position (e.g. additional pages): its article, quantity, the size of its
 * upload and, in a calculation response, its price.
 */
@Root(name = "part")
public class OrderPositionPart implements Serializable {

	@Attribute(name = "art_id")
	private Integer artId;

	@Attribute(name = "quantity")
	private Integer quantity;

	@Attribute(name = "filesize")
	private Long filesize;

	/**
	 * Nothing in this class sets it besides the serializer, so a part built by the constructor
	 * keeps it null.
	 */
	@Attribute(name = "price")
	private Long price;

	public OrderPositionPart() {
	}

	public OrderPositionPart(Integer artId, Integer quantity, Long filesize) {
		this.artId = artId;
		this.quantity = quantity;
		this.filesize = filesize;
	}

	public Integer getArtId() {
		return artId;
	}

	public Integer getQuantity() {
		return quantity;
	}

	public Long getFilesize() {
		return filesize;
	}

	public Long getPrice() {
		return price;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof OrderPositionPart)) {
			return false;
		}
		OrderPositionPart p = (OrderPositionPart) o;
		// OrderPosition.getHashDataForCouponValidation reads only article and quantity, but
		// equality here also weighs file size and price, so a request part and its priced response
		// copy differ.
		return Objects.equals(artId, p.artId) && Objects.equals(quantity, p.quantity)
				&& Objects.equals(filesize, p.filesize) && Objects.equals(price, p.price);
	}

	@Override
	public int hashCode() {
		return Objects.hash(artId, quantity, filesize, price);
	}
}
