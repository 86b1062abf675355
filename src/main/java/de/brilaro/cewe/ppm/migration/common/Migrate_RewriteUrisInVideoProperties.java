/*
 * Rewrites the preview and video URIs stored as JSON inside video-property elements of the project
 * XML into the current data source layout. apply parses the document and finds the project file's
 * Id through docId. For each element whose type hint th names the video properties type, it reads
 * previewURI and videoURI from the element's JSON value, maps each parsable Id by its legacy data
 * source, and merges the serialized new Ids back into that JSON. The whole document is then
 * written to the project file's Id, whether or not anything changed.
 */
package de.brilaro.cewe.ppm.migration.common;

import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.internal.XMLDoc;
import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.xml.dom.XMLElement;
import de.brilaro.projectmanager.ProjectProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.slf4j.LoggerFactory;

import std.None;
import std.Optional;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

public class Migrate_RewriteUrisInVideoProperties implements ProjectProcessor<None> {
	private final CWProject<?> mProjectManager;

	private static final String UID_ASSETS = "assets";

	private static final String UID_CMP = "cwcloud";

	private static final String UID_CWRES = "cw";

	private static final String UID_DATA = "data";

	private static final String UID_DROPBOX = "dropbox";

	private static final String UID_PRODUCTION_BACKGROUNDS = "cewe-production-backgrounds";

	private static final String UID_RAW = "cewe-raw";

	private static final String UID_SMB = "smb";

	public Migrate_RewriteUrisInVideoProperties(CWProject<?> projectManager) {
		mProjectManager = projectManager;
	}

	/**
	 * Returns the Id of the first of project.ppm or prints.xml that exists, so project.ppm wins
	 * when both are present; returns null when neither exists or both existence checks fail.
	 */
	Id docId(DataSourceTransaction transaction) {
		Path[] ppmPossiblePaths = { Path.create("project.ppm"), Path.create("prints.xml") };

		for (Path path : ppmPossiblePaths) {
			Result<Boolean, DSErr> exists = DS.exists(transaction, path);
			if (exists.isOk()) {
				if (exists.get()) {
					return DS.get(transaction, path).get().get(DTId.class).get();
				}
			}
		}

		return null;
	}

	@Override
	public Result<None, DSErr> apply(DataSourceTransaction transaction) {

		XMLDoc doc = XMLDoc.parse(transaction);

		if (doc == null) {
			return Result.none();
		}

		Id xmlDocId = docId(transaction);

		// step through the xml document and rewrite the URIs stored in the video properties of elements with a type hint
		List<XMLElement> uriTags = new ArrayList<>();
		{
			// Every element with a th attribute is visited, but only the video properties type
			// gets URIs collected; all others keep an empty map and are left unchanged.
			uriTags.addAll(doc.match("//*[@th]"));

			for (XMLElement uriTag : uriTags) {
				HashMap<String, String> uriAttributes = new HashMap<>();

				if (uriTag.getAttribute("th") != null) {
					if (uriTag.getAttribute("th").equals("de.brilaro.cewe.wdyppm.v1.PropertiesVideo")) {
						try {
							JSONObject json = new JSONObject(uriTag.getValue());
							// Both keys are collected; a value that Id.parse rejects stays in the
							// map as read and is later written back unchanged.
							uriAttributes.put("previewURI", json.optString("previewURI"));
							uriAttributes.put("videoURI", json.optString("videoURI"));
						} catch (JSONException e) {
							// A value that is not valid JSON leaves the map empty, so the element
							// is skipped here and again when writing back.
							LoggerFactory.getLogger(getClass()).error("Could not find all URIs for VideoProperties!" + " (" + uriTag.getValue() + ")");
						}
					}
				}

				for (String attribute : uriAttributes.keySet()) {
					final Optional<Id> uri = Id.parse(uriAttributes.get(attribute));

					if (uri.isPresent()) {
						Id rewrittenUri = null;
						final String legacyDsUri = uri.get().getDataSourceId();

						// assets, cewe-raw and cewe-production-backgrounds are folded into the cw
						// source under a fixed folder, keeping only the last segment. For example,
						// cewe-raw segments [a, b.mp4] become Id.create("cw", "raw", "b.mp4").
						// cwcloud keeps its source but becomes Photo plus the last segment.
						switch (legacyDsUri) {
							case UID_ASSETS:
								rewrittenUri = Id.create(UID_CWRES, "assets", uri.get().getLastSegment());
								break;

							case UID_CMP:
								rewrittenUri = Id.create(UID_CMP, "Photo", uri.get().getLastSegment());
								break;

							case UID_DROPBOX:
								// Dropbox Ids keep every segment, each lowercased.
								String[] dropboxPathSegments = new String[uri.get().getSegmentCount()];
								for (int ii = 0; ii < uri.get().getSegmentCount(); ii++) {
									dropboxPathSegments[ii] = uri.get().getSegment(ii).toLowerCase();
								}
								rewrittenUri = Id.create(UID_DROPBOX, dropboxPathSegments);
								break;

							case UID_SMB:
								// Smb Ids are rebuilt from the same segments without change.
								String[] smbPathSegments = new String[uri.get().getSegmentCount()];
								for (int ii = 0; ii < uri.get().getSegmentCount(); ii++) {
									smbPathSegments[ii] = uri.get().getSegment(ii);
								}
								rewrittenUri = Id.create(UID_SMB, smbPathSegments);
								break;

							case UID_RAW:
								rewrittenUri = Id.create(UID_CWRES, "raw", uri.get().getLastSegment());
								break;

							case UID_PRODUCTION_BACKGROUNDS:
								rewrittenUri = Id.create(UID_CWRES, "backgrounds", uri.get().getLastSegment());
								break;

							default:
								// finally move URIs of the legacy "data" source into the data source of the project document
							{
								// Any source id beginning with "data" is moved into the project
								// document's own data source with its path kept; every other
								// source passes through as it is.
								if (uri.get().getDataSourceId().startsWith(UID_DATA)) {
									rewrittenUri = Id.create(xmlDocId.getDataSourceId(), uri.get().toPath());
								} else {
									rewrittenUri = uri.get();
								}
							}
							break;

						}

						// The map now holds the JSON text of the new Id, which is what ends up
						// inside the element's JSON, not the bare URI string.
						uriAttributes.put(attribute, rewrittenUri.toJson().toString());
					}
				}

				if (uriTag.getAttribute("th") != null) {
					if (uriTag.getAttribute("th").equals("de.brilaro.cewe.wdyppm.v1.PropertiesVideo")) {
						try {
							// The value is parsed again so the rewritten entries are merged into
							// the element's JSON, keeping any other keys it holds.
							JSONObject json = new JSONObject(uriTag.getValue());
							for (String attribute : uriAttributes.keySet()) {
								json.put(attribute, uriAttributes.get(attribute));
							}
							uriTag.setValue(json.toString());
						} catch (JSONException e) {
							// already logged while collecting the URIs
						}
					}
				}
			}
		}

		// The serialized document replaces the project file in the transaction, even when no
		// element was changed.
		return DS.write(transaction, xmlDocId, (outputStream) -> {
			doc.getDocument().write(outputStream);
			return Result.none();
		});
	}

	@Override
	public JSONObject describe() {
		return new JSONObject();
	}

}
