package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

/**
 * The XTCI server's answer to an order declaration. When it refuses a duplicate order (error 10)
 * it names the previous order: its id and timestamp.
 */
@Root(name = "orderdeclaration_response")
public class OrderDeclarationResponse implements Serializable {

	@Root(name = "content")
	public static class Content implements Serializable {
		@Element(name = "previous_order_id")
		private InnerElementString previousOrderId;

		@Element(name = "previous_order_timestamp")
		private InnerElementString previousOrderTimeStamp;

		public InnerElementString getPreviousOrderId() {
			return previousOrderId;
		}

		public InnerElementString getPreviousOrderTimeStamp() {
			return previousOrderTimeStamp;
		}
	}

	@Element(name = "content")
	private Content content;

	public Content getContent() {
		return content;
	}
}
