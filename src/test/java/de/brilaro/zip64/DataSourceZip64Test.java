/*
 * Uses DataSourceZip64 through a DataSourcePool and the DS helper calls to write, replace, list,
 * read, test and move entries of a zip file. Ids are built from path segments, and a folder such
 * as "img" exists only because an entry is written beneath it. The first test also opens the same
 * file with a new data source, which shows the content was stored in the zip and not only held in
 * memory.
 */
package de.brilaro.zip64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSPathMove;

public class DataSourceZip64Test {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Joins the segments into an id for the zip data source, so id("img", "a.txt") names entry
	 * a.txt in folder img.
	 */
	private static Id id(String... segments) {
		return Id.create(DataSourceZip64.ID, segments);
	}

	/**
	 * Reduces the listed entries to their last path segment and sorts them, so the assertion does
	 * not depend on listing order.
	 */
	private static List<String> names(List<DTO> dtos) {
		List<String> l = new ArrayList<>();
		for (DTO d : dtos) {
			l.add(d.get(DTPath.class).get().getLastSegment());
		}
		Collections.sort(l);
		return l;
	}

	@Test
	public void pathsInAZipAreWrittenListedAndReadThroughThePool() throws Exception {
		// The zip file does not exist yet; the first write has to create it.
		File zip = new File(tmp.getRoot(), "project.zip");
		DataSourcePool pool = DataSourcePool.create(new DataSourceZip64(zip));

		// Each writer callback writes its bytes and returns Result.none() to report success.
		assertTrue(DS.write(pool, id("img", "a.txt"), out -> {
			out.write("alpha".getBytes(StandardCharsets.UTF_8));
			return Result.none();
		}).isOk());
		assertTrue(DS.write(pool, id("b.txt"), out -> {
			out.write("beta".getBytes(StandardCharsets.UTF_8));
			return Result.none();
		}).isOk());
		// writing again replaces the entry
		assertTrue(DS.write(pool, id("b.txt"), out -> {
			out.write("beta2".getBytes(StandardCharsets.UTF_8));
			return Result.none();
		}).isOk());

		// The root listing shows file b.txt and the folder img, but not a.txt, which sits one
		// level down.
		assertEquals(java.util.Arrays.asList("b.txt", "img"), names(DS.list(pool, Id.createEmpty(DataSourceZip64.ID)).get()));
		DTO img = DS.get(pool, id("img")).get();
		assertEquals(DTEntryType.EntryType.Directory, img.get(DTEntryType.class).get());
		assertEquals("beta2", new String(DS.readBytes(pool, id("b.txt")).get(), StandardCharsets.UTF_8));

		// a new data source on the same file sees the same content
		DataSourcePool reopened = DataSourcePool.create(new DataSourceZip64(zip));
		assertEquals("alpha", new String(DS.readBytes(reopened, id("img", "a.txt")).get(), StandardCharsets.UTF_8));
	}

	@Test
	public void missingEntriesAndMovesOfFolders() throws Exception {
		File zip = new File(tmp.getRoot(), "p.zip");
		DataSourcePool pool = DataSourcePool.create(new DataSourceZip64(zip));
		// Reading an absent entry gives an error result with ResourceNotFound instead of throwing.
		Result<byte[], DSErr> missing = DS.readBytes(pool, id("nothing.txt"));
		assertTrue(missing.hasErr());
		assertEquals(DSErr.DSErrType.ResourceNotFound, missing.getErr().getType());
		assertFalse(DS.exists(pool, id("nothing.txt")).get());
		// listing a folder that is not there is an error, not an empty folder
		assertEquals(DSErr.DSErrType.ResourceNotFound, DS.list(pool, id("nothing")).getErr().getType());

		DS.write(pool, id("old", "x.txt"), out -> {
			out.write(1);
			return Result.none();
		});
		// The move runs inside a transaction that fetches the DSPathMove abstraction. Moving
		// folder "old" carries its entry x.txt to new/x.txt.
		Result<?, DSErr> moved = pool.transact(DataSourceZip64.ID, DataSource.IsolationLevel.Default, t -> t.getAbstraction(DSPathMove.class)
				.ifOk(m -> m.move(Path.create("old"), Path.create("new"))));
		assertTrue(String.valueOf(moved), moved.isOk());
		assertFalse(DS.exists(pool, id("old", "x.txt")).get());
		assertEquals(1, DS.readBytes(pool, id("new", "x.txt")).get().length);
	}
}
