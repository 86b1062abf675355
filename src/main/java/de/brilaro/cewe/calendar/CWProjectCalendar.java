package de.brilaro.cewe.calendar;

import de.brilaro.cewe.project.CWProjectDocument;
import de.brilaro.cewe.wdyppm.v1.GroupId;

import de.brilaro.cewe.xtci.EntityNotFoundException;

import java.util.ArrayList;
import java.util.List;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSource;

/**
 * A calendar project: an optional cover and one page per month.
 */
public class CWProjectCalendar extends CWProjectDocument<ProjectDocumentCalendar> {
	@Override
	public String getProjectModelKind() {
		return "cwcalendar";
	}

	@Override
	public Class<ProjectDocumentCalendar> getProjectModelType() {
		return ProjectDocumentCalendar.class;
	}

	/**
	 * Starts a calendar of the article with a copy of the settings, in the given design: its pages
	 * get the first layout of the article and the month grids (the cover its year) that the
	 * settings give.
	 *
	 * @param format    the format name of the article
	 * @param withCover whether the calendar has a cover page before the months
	 */
	public void initEmpty(int articleId, String format, String designId, CalendariumSettings settings, boolean withCover)
			throws EntityNotFoundException {
		List<GroupId> groups = new ArrayList<>();
		if (withCover) {
			groups.add(GroupId.Cover);
		}
		for (int month = 1; month <= 12; month++) {
			groups.add(GroupId.getMonth(month));
		}
		ProjectDocumentCalendar doc = initDocument(getCWResources(), articleId, groups.toArray(new GroupId[0]));
		for (GroupId group : groups) {
			applyFirstLayout(getCWResources(), doc, group);
		}
		CalendariumSettings copy = settings != null ? CalendariumSettings.copy(settings) : new CalendariumSettings();
		copy.setDesignId(designId);
		doc.setSettings(copy);
		Result<None, DSErr> built = getData().execute(DataSource.IsolationLevel.Best, tx -> {
			new CalendarEditor(doc, getCWResources()).updateCalendar(tx, copy, true);
			return Result.none();
		});
		if (built.hasErr()) {
			throw new IllegalStateException("cannot build the calendar", built.getErr().asException());
		}
	}
}
