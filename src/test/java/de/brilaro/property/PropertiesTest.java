/*
 * Exercises properties generated from an annotated interface. The Define annotations supply
 * defaults and ranges, and out-of-range or null values are rejected before observers hear of them.
 * JSON writing stores only changed values, and reading fills the rest from the defaults.
 */
package de.brilaro.property;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import de.brilaro.core.json.JSONObject;
import de.brilaro.property.serializer.json.Json;

import std.datasource.abstractions.dao.Id;

public class PropertiesTest {

	public enum Mode {
		FAST, SLOW
	}

	/**
	 * Each method's annotation gives its default and, for numbers, an inclusive range; the tests
	 * show that 10 is accepted and 11 rejected for copies.
	 */
	public interface Settings {
		@DefineFloat(value = 0.5f, min = 0f, max = 1f)
		PropertyWrite<Float> opacity();

		@DefineInteger(value = 3, min = 1, max = 10)
		PropertyWrite<Integer> copies();

		@DefineString("untitled")
		PropertyWrite<String> title();

		@DefineEnum("SLOW")
		PropertyWrite<Mode> mode();

		@DefineCollection
		PropertyWrite<List<Integer>> colors();

		@DefineCollection
		PropertyList<List<Id>> albums();
	}

	@Test
	public void definesGiveDefaultsAndRangesRejectValues() {
		Settings s = Properties.autoImplement(Settings.class);
		assertEquals(0.5f, s.opacity().get(), 0);
		assertEquals(Mode.SLOW, s.mode().get());
		assertTrue(s.colors().get().isEmpty());
		s.copies().set(10);
		try {
			s.copies().set(11);
			fail();
		} catch (OutOfRangeException e) {
			assertEquals(Integer.valueOf(10), s.copies().get());
		}
		try {
			// A collection property rejects null with OutOfRangeException and keeps its empty
			// list.
			s.colors().set(null);
			fail();
		} catch (OutOfRangeException e) {
			assertTrue(s.colors().isPresent());
		}
	}

	@Test
	public void aRejectedValueIsNotPassedToObservers() {
		Settings s = Properties.autoImplement(Settings.class);
		Integer[] told = new Integer[1];
		s.copies().addObserver((property, oldValue, newValue) -> told[0] = newValue);
		try {
			s.copies().set(11);
			fail();
		} catch (OutOfRangeException e) {
			// The rejected 11 must not have reached the observer: whatever it last received still
			// equals the value the property holds.
			assertEquals(s.copies().get(), told[0]);
		}
	}

	@Test
	public void jsonKeepsOnlyChangedValuesAndReadsThemBack() {
		Settings s = Properties.autoImplement(Settings.class);
		s.opacity().set(0.25f);
		s.mode().set(Mode.FAST);
		s.colors().set(Arrays.asList(0xff0000, 0x00ff00));
		JSONObject json = Properties.write(Settings.class, s, JSONObject.class).get();
		// title was never set, so the written JSON omits it, and the enum is written by its
		// constant name.
		assertFalse(json.toString(), json.has("title"));
		assertEquals("FAST", json.getString("mode"));

		Settings back = Properties.read(Settings.class, new JSONObject(json.toString())).get();
		assertEquals(0.25f, back.opacity().get(), 0);
		assertEquals(Mode.FAST, back.mode().get());
		assertEquals("untitled", back.title().get());
		assertEquals(Arrays.asList(0xff0000, 0x00ff00), back.colors().get());
		// Nested lists of Id values must survive a write followed by a read.
		List<List<Id>> albums = Arrays.asList(Arrays.asList(Id.create("local", "a", "b.jpg"), Id.create("local", "c.jpg")));
		s.albums().set(albums);
		json = Properties.write(Settings.class, s, JSONObject.class).get();
		assertEquals(albums, Properties.read(Settings.class, new JSONObject(json.toString())).get().albums().get());
		// a value out of range in the JSON is not taken
		assertTrue(Properties.read(Settings.class, new JSONObject("{\"copies\":99}")).hasErr());
		// With no value in the JSON, create leaves copies at its default of 3.
		assertEquals(Integer.valueOf(3), Json.getInstance().create(Settings.class, new JSONObject("{}")).copies().get());
	}
}
