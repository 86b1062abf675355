/*
 * Round-trips an annotated Order through XMLMarshaller and XMLUnmarshaller to check several
 * annotation options: a boolean written as a number, element order, text lists, enums and
 * escaping. A second test checks that a required attribute is enforced in both directions, and a
 * third that getRootName rejects a class without @Root.
 */
package de.brilaro.xml.serializer.reflection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.w3c.dom.Document;

import de.brilaro.xml.serializer.reflection.CustomUnmarshalling.UnmarshallingException;

public class XMLMarshallerTest {

	public enum Kind {
		PRINT, BOOK
	}

	@Root(name = "order")
	public static class Order {
		@Attribute(required = true)
		String id;
		/**
		 * With boolNumber set, the Boolean is written as "1" instead of "true", as asserted below.
		 */
		@Attribute(name = "express", boolNumber = true)
		Boolean express;
		@Attribute
		Kind kind;
		/**
		 * order 2 places customer after the item list (order 1) and before the notes (order 3).
		 */
		@Element(name = "customer", order = 2)
		Customer customer;
		@ElementList(entry = "item", order = 1)
		List<Item> items;
		@TextList(entry = "note", order = 3)
		List<String> notes;
	}

	public static class Customer {
		@Text
		String name;
	}

	public static class Item {
		@Attribute
		int count;
		@Attribute
		double price;
	}

	@Test
	public void anAnnotatedObjectSurvivesAWriteAndRead() throws Exception {
		Order o = new Order();
		o.id = "A-1";
		o.express = true;
		o.kind = Kind.BOOK;
		o.customer = new Customer();
		// The name contains & and <, so it has to be escaped on write and restored on read.
		o.customer.name = "Ann & Bob <x>";
		o.items = new ArrayList<>();
		for (int i = 1; i <= 2; i++) {
			Item it = new Item();
			it.count = i;
			// The prices are 9.5 and 19.0; the second item is checked after reading back.
			it.price = 9.5 * i;
			o.items.add(it);
		}
		o.notes = Arrays.asList("first", "second");

		String xml = XMLMarshaller.marshallToString(o);
		assertTrue(xml, xml.contains("express=\"1\""));
		assertTrue(xml, xml.indexOf("<item") < xml.indexOf("<customer"));

		Document doc = XMLHelper.load(xml);
		Order back = new XMLUnmarshaller().unmarshal(doc.getDocumentElement(), Order.class);
		assertEquals("A-1", back.id);
		assertEquals(Boolean.TRUE, back.express);
		assertEquals(Kind.BOOK, back.kind);
		assertEquals("Ann & Bob <x>", back.customer.name);
		assertEquals(2, back.items.size());
		assertEquals(2, back.items.get(1).count);
		assertEquals(19.0, back.items.get(1).price, 0);
		assertEquals(Arrays.asList("first", "second"), back.notes);
	}

	@Test
	public void requiredValuesAreEnforcedBothWays() throws Exception {
		try {
			// A fresh Order has a null id, which the required attribute refuses during
			// marshalling.
			XMLMarshaller.marshallToString(new Order());
			throw new AssertionError("marshalled without required id");
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().contains("required"));
		}
		// This element has kind but no id, so reading fails with a message that names id.
		Document doc = XMLHelper.load("<order kind=\"PRINT\"/>");
		try {
			new XMLUnmarshaller().unmarshal(doc.getDocumentElement(), Order.class);
			throw new AssertionError("read without required id");
		} catch (UnmarshallingException e) {
			assertTrue(e.getMessage().contains("id"));
		}
	}

	@Test(expected = IllegalArgumentException.class)
	public void onlyRootClassesHaveARootName() {
		XMLMarshaller.getRootName(Customer.class);
	}
}
