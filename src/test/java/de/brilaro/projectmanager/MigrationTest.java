/*
 * Tests that a migration wraps a project step and derives its version from a date and time. It
 * runs the step only once per project and records that version, and it leaves the stored version
 * unchanged when the step fails.
 */
package de.brilaro.projectmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.brilaro.core.json.JSONObject;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;

public class MigrationTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A step that counts its runs and returns a ProtocolError instead of success when fail is set.
	 */
	static class Step implements ProjectProcessor<None> {
		final AtomicInteger runs = new AtomicInteger();
		boolean fail;

		@Override
		public Result<None, DSErr> apply(DataSourceTransaction transaction) {
			runs.incrementAndGet();
			return fail ? Result.err(new DSErr(DSErr.DSErrType.ProtocolError, "step failed")) : Result.none();
		}

		@Override
		public JSONObject describe() {
			return new JSONObject().put("step", true);
		}
	}

	private static Result<Long, DSErr> version(DataSource project) {
		return project.execute(DataSource.IsolationLevel.Default, Scrapers::readProjectVersion);
	}

	@Test
	public void aMigrationRunsOnceAndRecordsItsVersion() {
		DataSource project = Workspaces.fromDirectory(tmp.getRoot());
		Step step = new Step();
		Migration m = Migration.create(step, 2016, 3, 7, 9, 5, "rename markers");
		// The version is the date and time as the digits yyyyMMddHHmmss: 2016, 03, 07, 09, 05 and
		// 00 give 20160307090500.
		assertEquals(20160307090500L, m.getVersion());

		assertTrue(project.execute(DataSource.IsolationLevel.Default, m::apply).isOk());
		// The second apply finds the version already recorded, so the step count stays at 1.
		assertTrue(project.execute(DataSource.IsolationLevel.Default, m::apply).isOk());
		assertEquals(1, step.runs.get());
		assertEquals(Long.valueOf(20160307090500L), version(project).get());
		assertEquals("migration", m.describe().getString("type"));
	}

	@Test
	public void aFailedStepKeepsTheOldVersion() {
		DataSource project = Workspaces.fromDirectory(tmp.getRoot());
		Step step = new Step();
		step.fail = true;
		Result<None, DSErr> r = project.execute(DataSource.IsolationLevel.Default, Migration.createFromExplicitVersion(step, 5, "x")::apply);
		assertTrue(r.hasErr());
		// A fresh directory reads as version 0, and the failed step keeps it there.
		assertEquals(Long.valueOf(0), version(project).get());
	}

	@Test(expected = IllegalArgumentException.class)
	public void versionsNeedAValidDate() {
		// Month 13 is out of range.
		Migration.toFixedLong(2016, 13, 1, 1, 0, 0);
	}
}
