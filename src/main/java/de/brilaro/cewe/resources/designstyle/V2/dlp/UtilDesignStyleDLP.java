/*
 * Finds the first XML file in a data-source directory tree that unmarshals into a DesignStyleV2,
 * and stores a compact binary summary of a style as a "meta.inf" child of the style's directory.
 * parseDesignStyleXML drives a depth-first search through recParseDesignStyleXML.
 * writeMetaInfoFile builds a DesignStyleMetaV1 from a parsed style and serializes it through
 * DS.write. updateMetaInfoFile deletes and rewrites that file, and readMetaInfoFile deserializes
 * it. DesignStyleMetaV1.write and read must keep exactly the same field order, because the file
 * carries no field tags, only a leading version byte and counts.
 */
package de.brilaro.cewe.resources.designstyle.V2.dlp;

import de.brilaro.cewe.resources.designstyle.V2.model.DesignStyleV2;
import de.brilaro.cewe.resources.designstyle.V2.model.OrientationEnum;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.cewe.resources.dlp.DLCManager.DesignStyleMeta;
import de.brilaro.cewe.wdyppm.v1.DTDependencies;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.ds.onlineassets.DataSourceOnlineAssetsTransaction.PreviewOrientation;
import de.brilaro.xml.serializer.reflection.CustomUnmarshalling.UnmarshallingException;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.annotation.Nullable;

import org.w3c.dom.Document;

import std.None;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DSHandle;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;

public class UtilDesignStyleDLP {

	/**
	 * Parses and loads the XML-File with the DesignStyle description found in the directory dirId
	 * 
	 * @param dsh
	 * @param dirId
	 * @return the DesignStyle that the xml description is containing.
	 * @throws FileNotFoundException
	 *             if there is no design style xml file
	 * @throws UnmarshallingException
	 *             if the design style xml cannot be properly unmarshalled
	 * @throws IOException
	 *             for any other io exception
	 */

	public static DesignStyleV2 parseDesignStyleXML(DSHandle dsh, Id dirId) throws UnmarshallingException,
			IOException, InterruptedException {
		// The recursive search returns null when no readable XML is found anywhere below dirId,
		// and that null becomes a FileNotFoundException here.
		DesignStyleV2 ds = recParseDesignStyleXML(dsh, dirId);
		if (ds != null)
			return ds;
		else
			throw new FileNotFoundException("no style xml found in " + dirId.toString());
	}

	/**
	 * Recursive search for the first xml file that can be read as design style
	 * 
	 * @throws InterruptedException
	 */
	private static DesignStyleV2 recParseDesignStyleXML(DSHandle dsh, Id currentDirId) throws UnmarshallingException,
			IOException, InterruptedException {
		// This check runs for the start directory and for every subdirectory reached by recursion,
		// so an entry that cannot be fetched aborts the whole search with FileNotFoundException
		// instead of being skipped.
		Result<DTO, DSErr> dtoResult = DS.get(dsh, currentDirId);
		if (!dtoResult.isOk()) {
			throw new FileNotFoundException(String.format("no style-xml for '%s'", currentDirId.toString()));
		} else {
			// A directory whose listing fails counts as holding no style, so the caller goes on
			// with its remaining siblings.
			Result<List<DTO>, DSErr> listResult = DS.list(dsh, currentDirId);
			if (!listResult.isOk())
				return null;
			// Entries are visited in the order DS.list returns them and the first success wins, so
			// a subdirectory listed before an XML file is searched first.
			for (DTO dto : listResult.get()) {
				switch (dto.get(DTEntryType.class).get()) {
					case Regular:
						// The suffix test is case-sensitive and does not require a dot before
						// "xml".
						if (dto.get(DTId.class).get().getLastSegment().endsWith("xml")) {
							Result<Document, DSErr> r = DS.read(
									dsh,
									dto.get(DTId.class).get(),
									is -> {
										try {
											return Result.ok(XMLHelper.load(is));
										} catch (Exception e) {
											return Result.err(DSErr.auto(e));
										}
									});
							// A file that cannot be loaded as an XML document is skipped, so the
							// search continues with the other candidates.
							if (r.hasErr()) {
								continue;
							} else {
								XMLUnmarshaller unmarshaller = new XMLUnmarshaller();
								// Once a file parses as XML, an unmarshalling failure is fatal: it
								// is wrapped in UnmarshallingException and no further candidates
								// are tried.
								try {
									return unmarshaller.unmarshal((r.get()).getDocumentElement(), DesignStyleV2.class);
								}
								catch (Exception e) {
									throw new UnmarshallingException(e);
								}
							}
						}
						break;
					case Directory:
						DesignStyleV2 ds = recParseDesignStyleXML(dsh, dto.get(DTId.class).get());
						if (ds != null)
							return ds;
						break;
					// Entries that are neither regular files nor directories are ignored.
					default:
						continue;
				}
			}
		}
		return null;
	}

	/**
	 * Creates the file id for the design style meta info file
	 * 
	 * @param dataStyleId
	 */
	public static Id makeMetaInfoFileId(Id dataStyleId) {
		// Write, update and read all derive the location here, so they agree on the same
		// "meta.inf" child of the style directory.
		return Id.createChild(dataStyleId, "meta.inf");
	}

	/**
	 * Writes the meta info file for the design style
	 * 
	 * @param dataStyleId
	 * @param ds
	 * @throws IOException
	 *             if the meta info file could not be written
	 */
	public static DesignStyleMeta writeMetaInfoFile(DSHandle dsh, Id dataStyleId, DesignStyleV2 ds,
			Map<PreviewOrientation, List<Id>> stylePreviews, boolean visible, List<Integer> supportedArticles, long score,
			List<String> colors) throws IOException, InterruptedException {
		Id metaInfoId = makeMetaInfoFileId(dataStyleId);
		// The snapshot is built before writing, so the returned object holds exactly the data that
		// was written.
		DesignStyleMetaV1 dsm = new DesignStyleMetaV1(ds, stylePreviews, visible, supportedArticles, score, colors);

		Result<None, DSErr> r = DS.write(dsh, metaInfoId, is -> {
			try {
				dsm.write(is);
				return Result.none();
			} catch (IOException e) {
				return Result.err(DSErr.auto(e));
			}
		});
		if (r.isOk()) {
			return dsm;
		} else {
			// A failed write removes the possibly partial file so that readMetaInfoFile cannot
			// later read truncated data, and the result of the delete is ignored. An interrupt
			// anywhere in the error's cause chain is rethrown as InterruptedException rather than
			// IOException.
			DS.delete(dsh, metaInfoId);
			if (Interrupt.traceContainsInterrupt(r.getErr().asException())) {
				throw new InterruptedException();
			}
			throw new IOException(r.getErr().asException());
		}
	}

	/**
	 * Updates the meta info file for the design style (i.e. deletes the old meta info file and writes the new one)
	 * 
	 * @param dataStyleId
	 * @param newMetaInfo
	 * @throws IOException
	 *             if the old meta info file could not be deleted or the new one could not be written
	 * @throws InterruptedException
	 */
	public static DesignStyleMeta updateMetaInfoFile(DSHandle dsh, Id dataStyleId, DesignStyleMeta newMetaInfo)
			throws IOException, InterruptedException {
		Id metaInfoId = makeMetaInfoFileId(dataStyleId);

		// Deleting comes first and a failed delete stops before anything is written. If the write
		// below then fails, the old file is already gone and, unlike writeMetaInfoFile, nothing is
		// cleaned up.
		Result<None, DSErr> delR = DS.delete(dsh, metaInfoId);
		if (delR.hasErr()) {
			if (Interrupt.traceContainsInterrupt(delR.getErr().asException())) {
				throw new InterruptedException();
			}
			throw new IOException(delR.getErr().asException());
		}

		Result<None, DSErr> r = DS.write(dsh, metaInfoId, is -> {
			try {
				newMetaInfo.write(is);
				return Result.none();
			} catch (IOException e) {
				return Result.err(DSErr.auto(e));
			}
		});

		if (r.isOk()) {
			return newMetaInfo;
		} else {
			if (Interrupt.traceContainsInterrupt(r.getErr().asException())) {
				throw new InterruptedException();
			}
			throw new IOException(r.getErr().asException());
		}
	}

	/**
	 * Reads the meta info file of the design style from the designStyleId
	 * 
	 * @param dataStyleId
	 * @return the DesignStyleMetaInfo of the DesignStyle with the designStyleId
	 * @throws IOException
	 *             if the meta info file could not be read
	 * @throws InterruptedException
	 */
	public static DesignStyleMeta readMetaInfoFile(DSHandle dsh, Id dataStyleId) throws IOException,
			InterruptedException {
		Id metaInfoId = makeMetaInfoFileId(dataStyleId);

		Result<DesignStyleMetaV1, DSErr> r = DS.read(dsh, metaInfoId, is -> {
			try {
				DesignStyleMetaV1 dsm = new DesignStyleMetaV1();
				// With checkVersion set, only version bytes 1 and 2 are accepted. Any other value
				// throws VersionMismatchException, which is reported to the caller as an
				// IOException.
				dsm.read(is, true);
				return Result.ok(dsm);
			} catch (Exception e) {
				return Result.err(DSErr.auto(e));
			}
		});

		if (r.isOk()) {
			return r.get();
		} else {
			if (Interrupt.traceContainsInterrupt(r.getErr().asException())) {
				throw new InterruptedException();
			}
			throw new IOException(r.getErr().asException());
		}
	}

	/**
	 * In-memory form of meta.inf: the style's id, name and description, the ids of the fonts,
	 * backgrounds, cliparts, passepartouts and layout collections it needs, plus preview ids,
	 * visibility, article numbers, score and colors.
	 */
	public static class DesignStyleMetaV1 implements DesignStyleMeta {
		public static class VersionMismatchException extends IOException {
		};

		/**
		 * Written as the first byte of every file; read also accepts 1, which lacks the trailing
		 * color list.
		 */
		public final static byte version = 2;
		String description;
		String designElementId;
		String name;
		/**
		 * A TreeMap iterates in enum order, so write emits orientations ordered by ordinal.
		 */
		Map<OrientationEnum, String[]> layoutCollections = new TreeMap<>();
		String fonts[] = new String[0];
		String backgrounds[] = new String[0];
		String cliparts[] = new String[0];
		String passepartouts[] = new String[0];
		String color[] = new String[0];
		Map<PreviewOrientation, List<Id>> stylePreviews = new HashMap<PreviewOrientation, List<Id>>();
		boolean visible = true;
		List<Integer> supportedArticles = new ArrayList<Integer>();
		long score;
		// transient
		Boolean isDownloadedCompletely = null;
		/**
		 * One check per category of required element. Passepartouts are checked with the clipart
		 * test, matching getDependencies, which registers them as cliparts. Layout collections are
		 * checked as the union over all orientations.
		 */
		static CheckTuple[] sDependencyChecks = {
				new CheckTuple(m -> m.getFonts(), (d, s) -> d.isFontPresentLocally(s)),
				new CheckTuple(m -> m.getBackgrounds(), (d, s) -> d.isBackgroundPresentLocally(s)),
				new CheckTuple(m -> m.getCliparts(), (d, s) -> d.isClipartPresentLocally(s)),
				new CheckTuple(m -> m.getLayoutCollections(null), (d, s) -> d.isLayoutCollectionPresentLocally(s)),
				new CheckTuple(m -> m.getPassepartouts(), (d, s) -> d.isClipartPresentLocally(s)) };

		public DesignStyleMetaV1() {
		}

		/**
		 * Every OrientationEnum value gets an entry, even when its array is empty. stylePreviews
		 * is stored by reference, and supportedArticles is an unmodifiable view of the caller's
		 * list. A null color list leaves the empty array, so getColor returns null.
		 */
		public DesignStyleMetaV1(DesignStyleV2 ds, Map<PreviewOrientation, List<Id>> stylePreviews, boolean visible,
				List<Integer> supportedArticles, long score, List<String> mColor) {
			setDesignElementId(ds.getDesignElementId());
			setName(ds.getDisplayName());
			setDescription(ds.getDescription());
			this.fonts = ds.gatherRequiredFonts();
			this.backgrounds = ds.gatherRequiredBackgrounds();
			this.cliparts = ds.gatherRequiredCliparts();
			this.passepartouts = ds.gatherRequiredPassepartouts();
			this.stylePreviews = stylePreviews;

			for (OrientationEnum oe : OrientationEnum.values()) {
				setLayoutCollections(oe, ds.gatherRequiredLayoutCollections(oe));
			}
			this.visible = visible;
			this.supportedArticles = Collections.unmodifiableList(supportedArticles);
			this.score = score;
			if (mColor != null) {
				this.color = mColor.toArray(new String[mColor.size()]);
			}
		}

		@Override
		@Nullable
		public String getColor() {
			// Only the first color is exposed, and null is returned when there is none, as after
			// reading version-1 data.
			if (color.length > 0) {
				return color[0];
			} else {
				return null;
			}
		}

		@Override
		public Map<PreviewOrientation, List<Id>> getStylePreviews() {
			return stylePreviews;
		}

		@Override
		public void setStylePreviews(Map<PreviewOrientation, List<Id>> stylePreviews) {
			this.stylePreviews = stylePreviews;
		}

		@Override
		public List<Integer> getSupportedArticles() {
			return supportedArticles;
		}

		@Override
		public boolean isVisible() {
			return visible;
		}

		@Override
		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		@Override
		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		@Override
		public String[] getLayoutCollections(OrientationEnum o) {
			// A null orientation yields the sorted, de-duplicated union: arrays {"b","a"} and
			// {"a","c"} give {"a","b","c"}. For a given orientation the stored array itself is
			// returned, and an orientation without an entry gets an empty array.
			if (o == null) {
				// also delivers all orientations
				Set<String> colSet = new TreeSet<String>();
				for (String[] s : layoutCollections.values()) {
					colSet.addAll(Arrays.asList(s));
				}

				return colSet.toArray(new String[colSet.size()]);
			} else {
				String[] colIds = layoutCollections.get(o);
				if (colIds != null) {
					return colIds;
				}
			}
			return new String[0];
		}

		@Override
		public String[] getFonts() {
			return fonts;
		}

		@Override
		public String[] getBackgrounds() {
			return backgrounds;
		}

		@Override
		public String[] getCliparts() {
			return cliparts;
		}

		@Override
		public String[] getPassepartouts() {
			return passepartouts;
		}

		public void setLayoutCollections(OrientationEnum o, String[] ids) {
			layoutCollections.put(o, ids);
		}

		public void setDesignElementId(String desElmId) {
			this.designElementId = desElmId;
		}

		@Override
		public long getScore() {
			return score;
		}

		@Override
		public String getDesignElementId() {
			return designElementId;
		}

		@Override
		public void write(OutputStream os) throws IOException {
			byte v = version;
			DataOutputStream dos = new DataOutputStream(os);
			// Field order is version, id, name, description, layout collections, the four
			// reference lists, previews, visibility, articles, score, colors. writeUTF throws
			// NullPointerException on a null string, so id, name and description must be set
			// before writing.
			dos.writeByte(v);

			dos.writeUTF(this.designElementId);
			dos.writeUTF(this.name);
			dos.writeUTF(this.description);

			// Counts written with writeByte are read back with the signed readByte, so each such
			// list must hold at most 127 entries to round-trip.
			dos.writeByte(layoutCollections.size());

			for (Entry<OrientationEnum, String[]> entry : layoutCollections.entrySet()) {
				// The ordinal ties the file to the declaration order of OrientationEnum, and read
				// maps it back through values().
				dos.writeByte(entry.getKey().ordinal());

				String[] colIds = entry.getValue();
				dos.writeShort(colIds.length);
				for (String s : colIds) {
					dos.writeUTF(s);
				}
			}

			// DESIGN REFERENCES
			dos.writeByte(fonts.length);
			for (String s : fonts) {
				dos.writeUTF(s);
			}
			dos.writeByte(backgrounds.length);
			for (String s : backgrounds) {
				dos.writeUTF(s);
			}
			dos.writeByte(cliparts.length);
			for (String s : cliparts) {
				dos.writeUTF(s);
			}
			dos.writeByte(passepartouts.length);
			for (String s : passepartouts) {
				dos.writeUTF(s);
			}

			// Previews
			dos.writeByte(stylePreviews.size());
			// Keys are written with toString and read back with PreviewOrientation.fromString, so
			// those two must round-trip.
			for (Entry<PreviewOrientation, List<Id>> previews : this.stylePreviews.entrySet()) {
				dos.writeUTF(previews.getKey().toString());
				List<Id> previewIds = previews.getValue();
				dos.writeShort(previewIds.size());
				for (Id s : previewIds) {
					dos.writeUTF(s.toString());
				}
			}

			// visible
			dos.writeBoolean(this.visible);

			// supported Articles
			dos.writeByte(this.supportedArticles.size());
			// Each article number takes four bytes, and a null element would fail on unboxing.
			for (int s : supportedArticles) {
				dos.writeInt(s);
			}
			dos.writeLong(score);
			// added in V2
			dos.writeByte(color.length);
			// The color list is the version 2 addition at the very end, and read only consumes it
			// when the version is 2 or higher.
			for (String s : color) {
				dos.writeUTF(s);
			}
		}

		public void read(InputStream is, boolean checkVersion) throws IOException {
			byte v;
			DataInputStream dis = new DataInputStream(is);
			// Without the check, the stream is expected to hold no version byte and is treated as
			// version 2, so the color list is read as well.
			if (checkVersion) {
				v = dis.readByte();
				if (v != version && v != 1)
					throw new VersionMismatchException();
			} else {
				v = 2; // simply assume this
			}

			this.designElementId = dis.readUTF();
			this.name = dis.readUTF();
			this.description = dis.readUTF();

			// Collections are cleared or replaced as a whole, so reading into a reused instance
			// leaves no stale entries.
			this.layoutCollections.clear();
			byte lColSize = dis.readByte();
			for (byte i = 0; i < lColSize; ++i) {
				byte ordinal = dis.readByte();
				// An ordinal outside the current enum range, including a negative byte, throws
				// ArrayIndexOutOfBoundsException.
				OrientationEnum o = OrientationEnum.values()[ordinal];
				short colIdSize = dis.readShort();
				// A negative count from the stream makes this allocation throw
				// NegativeArraySizeException.
				String[] colIds = new String[colIdSize];
				for (short j = 0; j < colIds.length; ++j) {
					colIds[j] = dis.readUTF();
				}
				layoutCollections.put(o, colIds);
			}

			byte fontSize = dis.readByte();
			String[] fonts = new String[fontSize];
			for (short s = 0; s < fonts.length; ++s) {
				fonts[s] = dis.readUTF();
			}
			this.fonts = fonts;

			byte backgroundsSize = dis.readByte();
			String[] backgrounds = new String[backgroundsSize];
			for (short s = 0; s < backgrounds.length; ++s) {
				backgrounds[s] = dis.readUTF();
			}
			this.backgrounds = backgrounds;

			byte clipartsSize = dis.readByte();
			String[] cliparts = new String[clipartsSize];
			for (short s = 0; s < cliparts.length; ++s) {
				cliparts[s] = dis.readUTF();
			}
			this.cliparts = cliparts;

			byte passepartoutsSize = dis.readByte();
			String[] passpartouts = new String[passepartoutsSize];
			for (short s = 0; s < passpartouts.length; ++s) {
				passpartouts[s] = dis.readUTF();
			}
			this.passepartouts = passpartouts;

			// Previews
			stylePreviews.clear();
			byte previewsSize = dis.readByte();
			for (byte s = 0; s < previewsSize; ++s) {
				PreviewOrientation orientation = PreviewOrientation.fromString(dis.readUTF());
				short sizeOfId = dis.readShort();
				List<Id> previewIds = new ArrayList<Id>();
				for (short t = 0; t < sizeOfId; ++t) {
					previewIds.add(Id.parse(dis.readUTF()).get());
				}
				stylePreviews.put(orientation, previewIds);
			}

			// Visible
			visible = dis.readBoolean();

			// supportedArticles
			byte articleSize = dis.readByte();
			List<Integer> supportedArticles = new ArrayList<Integer>();
			for (short s = 0; s < articleSize; ++s) {
				supportedArticles.add(dis.readInt());
			}
			this.supportedArticles = supportedArticles;
			score = dis.readLong();
			// For version 1 data, color keeps its previous value, which is the empty array on a
			// fresh instance.
			if (v >= 2) {
				// so we can call read with false and read all data
				this.color = new String[dis.readByte()];
				for (int i = 0; i < color.length; i++) {
					this.color[i] = dis.readUTF();
				}
			}
		}

		// checks all dependencies once and caches the result
		@Override
		public boolean isCompletelyDownloadedWithDependencies(DLCManager manager) {
			// The result is computed on the first call and kept for the object's lifetime, so
			// later calls ignore their manager and do not notice elements downloaded afterwards.
			if (isDownloadedCompletely != null) {
				return isDownloadedCompletely;
			} else {
				// The checks stop at the first missing element of any category, and the false
				// result is cached.
				for (CheckTuple check : sDependencyChecks) {
					if (!check.isEverythingPresent(manager, this)) {
						return isDownloadedCompletely = false;
					}
				}
				return isDownloadedCompletely = true;
			}
		}

		@Override
		public DTDependencies.CWDependencies getDependencies() {
			// Passepartouts are added as cliparts, and the style's own design element id is
			// registered as a design style dependency.
			DTDependencies.CCWDependencies deps = new DTDependencies.CCWDependencies();
			deps.addCliparts(getCliparts());
			deps.addLayoutCollections(getLayoutCollections(null));
			deps.addCliparts(getPassepartouts());
			deps.addFonts(getFonts());
			deps.addDesignStyles(getDesignElementId());
			deps.addBackgrounds(getBackgrounds());
			return deps;
		}

		/**
		 * Pairs a function that lists element ids from the meta with a per-id availability test.
		 * isEverythingPresent returns true for an empty id list and false at the first unavailable
		 * id.
		 */
		static class CheckTuple {
			DesignElementIdGenerator generator;
			AvailabilityChecker checker;

			public boolean isEverythingPresent(DLCManager manager, DesignStyleMeta meta) {
				for (String s : generator.getElementIds(meta)) {
					if (!checker.isAvailable(manager, s))
						return false;
				}
				return true;
			}

			public CheckTuple(DesignElementIdGenerator g, AvailabilityChecker c) {
				generator = g;
				checker = c;
			}

			interface DesignElementIdGenerator {
				public String[] getElementIds(DesignStyleMeta meta);
			}

			interface AvailabilityChecker {
				public boolean isAvailable(DLCManager manager, String elementId);
			}
		}

	}
}
