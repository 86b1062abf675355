/*
 * Migrates file references in the project XML from legacy virtual-file-system URIs to data source
 * Ids, then renames cached previews to match. Part one rewrites the file, mask and clipartOverlay
 * attributes with a per-source mapping. For each value accepted as a legacy URI, it records the
 * hash of the old text against the new Id in IdMap. Part two uses IdMap to rename each entry of
 * the previews folder from the old hash prefix to the new one, deleting those it cannot match or
 * move. Finally the whole document is written back to the project file found by docId.
 */
package de.brilaro.cewe.ppm.migration.common;

import de.brilaro.cewe.ppm.migration.common.stubs.VFSURIStub;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.internal.XMLDoc;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.log.Log;
import de.brilaro.core.xml.dom.XMLElement;
import de.brilaro.projectmanager.ProjectProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import std.None;
import std.Optional;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSPathMove;

public class Migrate_RewriteVirtualFileSystemToDataSource implements ProjectProcessor<None> {

	private final CWProject<?> mProjectManager;
	private static final String UID_DATA = "data";
	private static final String UID_ASSETS = "assets";
	private static final String UID_CMP = "cwcloud";
	private static final String UID_DROPBOX = "dropbox";
	private static final String UID_SMB = "smb";
	private static final String UID_CWRES = "cw";
	private static final String UID_RAW = "cewe-raw";
	private static final String UID_PRODUCTION_BACKGROUNDS = "cewe-production-backgrounds";

	public Migrate_RewriteVirtualFileSystemToDataSource(CWProject<?> projectManager) {
		mProjectManager = projectManager;
	}

	/**
	 * Returns the Id of project.ppm if it exists, else of prints.xml, else null when neither
	 * exists or both checks fail.
	 */
	Id docId(DataSourceTransaction transaction) {
		Path[] ppmPossiblePaths = {Path.create("project.ppm"), Path.create("prints.xml")};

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
		// Maps each legacy value's hash to its rewritten Id; a later value with the same hash
		// overwrites the earlier one, and preview matching depends only on these keys.
		Map<Integer, Id> IdMap = new TreeMap<>();
		// Cleared for the whole run as soon as any attribute value is rejected as a legacy URI,
		// which switches off preview renaming and deleting entirely.
		boolean rewritePreviews = true;

		XMLDoc doc = XMLDoc.parse(transaction);

		if (doc == null) {
			return Result.none();
		}

		Id xmlDocId = docId(transaction);

		// part 1: step through xml document and rewrite the URIs found in the attributes "file", "mask" and "clipartOverlay"
		List<XMLElement> fileTags = new ArrayList<>();
		{
			// one match for all attributes, so an element carrying several of them is listed once
			fileTags.addAll(doc.match("//*[@file or @uri or @mask or @clipartOverlay]"));

			for (XMLElement fileTag : fileTags) {
				String[] attributeNames = new String[]{"file", "mask", "clipartOverlay"};

				for (String attribute : attributeNames) {
					String attributeValue = fileTag.getAttribute(attribute);
					if (attributeValue != null && !attributeValue.isEmpty()) {
						int legacyHash = 0;

						try {
							// only values that are valid legacy VFS URIs get a hash for matching previews
							new VFSURIStub(attributeValue);
							// Only reached when VFSURIStub accepts the value, so rejected values
							// keep 0 and are never recorded; an accepted value whose hashCode is
							// itself 0 is not recorded either.
							legacyHash = attributeValue.hashCode();
						} catch (Exception e) {
							rewritePreviews = false;
						}

						final Optional<Id> uri = Id.parse(attributeValue);

						if (uri.isPresent()) {
							Id rewrittenUri = null;
							switch (uri.get().getDataSourceId()) {
								case UID_ASSETS:
									rewrittenUri = Id.create(UID_CWRES, "assets", uri.get().getLastSegment());
									break;

								case UID_CMP:
									rewrittenUri = Id.create(UID_CMP, "Photo", uri.get().getLastSegment());
									break;

								case UID_DROPBOX:
									String[] dropboxPathSegments = new String[uri.get().getSegmentCount()];
									for (int ii = 0; ii < uri.get().getSegmentCount(); ii++) {
										dropboxPathSegments[ii] = uri.get().getSegment(ii).toLowerCase();
									}
									rewrittenUri = Id.create(UID_DROPBOX, dropboxPathSegments);
									break;

								case UID_SMB:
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
									// Sources starting with "data" move into the project
									// document's own data source with the path kept; unknown
									// sources keep their Id as it is.
									if (uri.get().getDataSourceId().startsWith(UID_DATA)) {
										rewrittenUri = Id.create(xmlDocId.getDataSourceId(), uri.get().toPath());
									} else {
										rewrittenUri = uri.get();
									}
									break;
								}
							}
							// The attribute now holds the JSON text of the new Id rather than the
							// legacy URI.
							fileTag.setAttribute(attribute, rewrittenUri.toJson().toString());

							if (legacyHash != 0) {
								IdMap.put(legacyHash, rewrittenUri);
							}
						}
					}
				}
			}

			// part 2: rename previews named by the legacy hex hash to the hash of the rewritten URI, unmatched ones are deleted
			if (rewritePreviews) {
				// Previews are only renamed or deleted when the transaction offers path moves;
				// otherwise the folder is left as it is.
				if (transaction.getAbstraction(DSPathMove.class).isOk()) {
					final DSPathMove dsPathMove = transaction.getAbstraction(DSPathMove.class).get();
					Result<List<DTO>, DSErr> previews = DS.list(transaction, Path.create("previews"));

					// A listing failure is only logged; the document is still written below.
					if (previews.hasErr()) {
						Log.e(getClass(), "Failed to list previews");
					} else {
						for (DTO preview : previews.get()) {
							String previewName = DS.getReadableName(preview);
							String[] previewNameParts = previewName.split(Pattern.quote("_"));
							boolean delete = false;

							try {
								// The prefix before the first underscore is read as hex and
								// narrowed to int so negative hashes match. For example,
								// "ffffffff" parses to 4294967295 and intValue gives -1, the key
								// stored for a value whose hashCode is -1. A prefix that is not
								// hex or is too large for a long throws and marks the preview for
								// deletion.
								int legacyHash = Long.valueOf(previewNameParts[0], 16).intValue();
								Id matchedUri = IdMap.get(legacyHash);

								if (matchedUri == null) {
									delete = true;
									Log.e(getClass(), "Cannot match preview: " + previewName + ". Deleting...");
								} else {
									// The new prefix is the hex hashCode of the new Id's toString,
									// and the other parts are joined back with underscores, so
									// "1a2b_small.jpg" keeps "_small.jpg" after the new prefix.
									int newHash = matchedUri.toString().hashCode();
									previewNameParts[0] = Integer.toHexString(newHash);

									String realNewName = "";
									for (int i = 0; i < previewNameParts.length; i++) {
										if (i > 0) {
											realNewName += "_";
										}
										realNewName += previewNameParts[i];
									}

									Log.d(getClass(), "Matching preview: " + previewName + " <-> " + realNewName);

									Result<None, DSErr> moveResult = dsPathMove.move(preview.get(DTPath.class).get(), Path.create("previews", realNewName));
									// A failed move also marks the preview for deletion, so no
									// preview is left under its old name.
									delete = moveResult.hasErr();

									if (moveResult.hasErr()) {
										moveResult.logErr();
										delete = true;
									}
								}

							} catch (NumberFormatException e) {
								delete = true;
								Log.e(getClass(), "Found malformed preview-name: " + previewName + ". Deleting...");
							}

							if (delete) {
								// Unmatched, malformed and unmovable previews are all removed here
								// by their Id.
								DS.delete(transaction, preview.get(DTId.class).get());
							}
						}
					}
				}
			}
		}

		// The document is written whether or not any attribute changed and whatever happened to
		// the previews.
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
