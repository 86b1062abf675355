/*
 * Keeps the index facts of a project as one JSON object in a file of the project's own data, and
 * turns that object into a DTO and back. Loading the class registers with the DTO factory how each
 * fact type maps to a JSON key and value. readEntry then merges the parsed file with the project
 * id and with the name from the project manager's meta file. Every writer reads the whole file,
 * replaces one field and writes the whole file back within the caller's transaction, and a missing
 * file starts as an empty object.
 */
package de.brilaro.cewe.project;

import de.brilaro.cewe.wdyppm.v1.DTDependencies;
import de.brilaro.cewe.xtci.model.StoreLocation;
import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;
import de.brilaro.projectmanager.Scrapers;
import de.brilaro.projectmanager.meta.DTProjectStatus;
import de.brilaro.projectmanager.meta.DTProjectType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import std.Function;
import std.None;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.DTOFactory;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Field;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/**
 * The facts of a project that the workspace index shows (kind, status, articles, remote id,
 * dependencies, store, orders). They are kept as a DTO in the JSON file {@link #INDEX} of the
 * project's own data, so they travel with the project; the name comes from the project manager's
 * meta file ({@link Scrapers}).
 */
public final class CWProjectIndex {

	/**
	 * The data source id of the index entries; the last segment of an entry's id is the project id.
	 */
	public static final String INDEX_DATA_SOURCE = "workspace";

	/**
	 * A relative path, so it resolves inside whichever project data source the transaction works
	 * on.
	 */
	public static final Path INDEX = Path.create("project.index.json");

	static {
		DTOFactory f = DTOFactory.getFactory();
		// Each registration pairs a fact type with its JSON key, a reader from the stored JSON
		// value and a writer back to it; the project type and the remote id are plain strings.
		f.registerSerializer(new DTOFactory.Simple<>(DTProjectType.class, "projectType",
				v -> new DTProjectType((String) v), s -> s));
		// The status is stored by enum constant name; a stored name that no constant has makes
		// valueOf throw.
		f.registerSerializer(new DTOFactory.Simple<>(DTProjectStatus.class, "projectStatus",
				v -> new DTProjectStatus(DTProjectStatus.ProjectStatus.valueOf((String) v)), Enum::name));
		f.registerSerializer(new DTOFactory.Simple<>(DTRemoteProjectId.class, "remoteProjectId",
				v -> new DTRemoteProjectId((String) v), s -> s));
		// Articles are stored as a JSON array of their ids only, and reading rebuilds them from
		// those strings.
		f.registerSerializer(new DTOFactory.Simple<>(DTArticles.class, "articles",
				v -> new DTArticles(DTArticles.CWArticles.create(strings((JSONArray) v))), a -> {
					List<String> ids = new ArrayList<>();
					for (DTArticles.CWArticle article : a.getArticles()) {
						ids.add(article.getId());
					}
					return new JSONArray(ids);
				}));
		// Orders are an array of objects with orderId and timestamp; a key missing from an object
		// reads as null.
		f.registerSerializer(new DTOFactory.Simple<>(DTOrderInformation.class, "orderInformation", v -> {
			JSONArray a = (JSONArray) v;
			List<DTOrderInformation.CWOrderInfomation> l = new ArrayList<>();
			for (int i = 0; i < a.length(); i++) {
				JSONObject o = a.getJSONObject(i);
				l.add(new DTOrderInformation.CWOrderInfomation(o.optString("orderId", null), o.optString("timestamp", null)));
			}
			return new DTOrderInformation(new DTOrderInformation.CWOrderInformations(l));
		}, infos -> {
			JSONArray a = new JSONArray();
			for (DTOrderInformation.CWOrderInfomation info : infos.getOrderInformations()) {
				a.put(new JSONObject().put("orderId", info.getOrderId()).put("timestamp", info.getTimestamp()));
			}
			return a;
		}));
		// The store location is stored as a Base64 string of Java serialization and read back
		// through deserialize with its class check.
		f.registerSerializer(new DTOFactory.Simple<>(DTStoreLocation.class, "storeLocation",
				v -> new DTStoreLocation((StoreLocation) deserialize((String) v)), CWProjectIndex::serialize));
		f.registerSerializer(new DTOFactory.Simple<>(DTDependencies.class, "dependencies", v -> {
			JSONObject o = (JSONObject) v;
			DTDependencies.CCWDependencies d = new DTDependencies.CCWDependencies();
			// optJSONArray gives null for an absent key, which strings turns into an empty array,
			// so an entry without designs reads with no designs, and without version reads version
			// 0.
			d.addFonts(strings(o.optJSONArray("fonts")));
			d.addCliparts(strings(o.optJSONArray("cliparts")));
			d.addBackgrounds(strings(o.optJSONArray("backgrounds")));
			d.addLayoutCollections(strings(o.optJSONArray("layoutCollections")));
			d.addDesignStyles(strings(o.optJSONArray("designStyles")));
			d.addDesigns(strings(o.optJSONArray("designs")));
			d.setVersion(o.optInt("version", 0));
			return new DTDependencies(d);
		}, d -> new JSONObject()
				.put("fonts", array(d.getFonts()))
				.put("cliparts", array(d.getCliparts()))
				.put("backgrounds", array(d.getBackgrounds()))
				.put("layoutCollections", array(d.getLayoutCollections()))
				.put("designStyles", array(d.getDesignStyles()))
				.put("version", d.getVersion())
				.put("designs", array(d.getDesigns()))));
	}

	/**
	 * Only static members; no instances are made.
	 */
	private CWProjectIndex() {
	}

	/**
	 * The entry of a project that has no facts yet: just its id. (Loading this class registers the
	 * JSON forms of the index fields.)
	 */
	public static DTO getDefaultIndex(String projectId) {
		// Carries only the DTId, whose last segment is the project id.
		return DTOBuilder.define(INDEX_DATA_SOURCE)
				.put(DTId.class, new DTId(Id.create(INDEX_DATA_SOURCE, projectId)))
				.create();
	}

	/**
	 * The index entry of the project whose data the transaction works on.
	 */
	public static Result<DTO, DSErr> readEntry(DataSourceTransaction t, String projectId) {
		Result<JSONObject, DSErr> index = readJson(t, INDEX);
		if (index.hasErr()) {
			return Result.castErr(index);
		}
		// The display name comes from the meta file, not the index; a project lacking either file
		// still yields an entry, since readJson returns an empty object for a missing file.
		Result<JSONObject, DSErr> meta = readJson(t, Scrapers.META);
		if (meta.hasErr()) {
			return Result.castErr(meta);
		}
		JSONObject json = index.get();
		// Tags the freshly read object with the index data source id before it is parsed into a
		// DTO.
		json.put("dataSourceId", INDEX_DATA_SOURCE);
		Result<DTO, DSErr> fields = DTO.fromJson(json);
		if (fields.hasErr()) {
			return fields;
		}
		// The id and display name are set after parsing, so they override any stored in the file;
		// a meta file without a name falls back to the project id.
		return Result.ok(DTOBuilder.from(fields.get())
				.put(DTId.class, new DTId(Id.create(INDEX_DATA_SOURCE, projectId)))
				.put(DTDisplayName.class, new DTDisplayName(meta.get().optString("name", projectId)))
				.create());
	}

	public static Result<None, DSErr> writeProjectType(DataSourceTransaction t, String type) {
		return write(t, DTProjectType.class, new DTProjectType(type));
	}

	public static Result<None, DSErr> writeProjectStatus(DataSourceTransaction t, DTProjectStatus.ProjectStatus status) {
		return write(t, DTProjectStatus.class, new DTProjectStatus(status));
	}

	public static Result<None, DSErr> writeRemoteProjectId(DataSourceTransaction t, String remoteId) {
		return write(t, DTRemoteProjectId.class, new DTRemoteProjectId(remoteId));
	}

	public static Result<None, DSErr> writeProjectArticles(DataSourceTransaction t, DTArticles articles) {
		return write(t, DTArticles.class, articles);
	}

	public static Result<None, DSErr> writeProjectDependencies(DataSourceTransaction t, DTDependencies dependencies) {
		return write(t, DTDependencies.class, dependencies);
	}

	/**
	 * Adds the order to the orders recorded for the project (an order already recorded stays once).
	 */
	public static Result<None, DSErr> addOrderInformation(DataSourceTransaction t, String projectId, DTOrderInformation.CWOrderInfomation info) {
		// Returns the read error unchanged if the entry cannot be read.
		return readEntry(t, projectId).ifOk(entry -> {
			DTOrderInformation.CWOrderInformations known = entry.get(DTOrderInformation.class, null);
			List<DTOrderInformation.CWOrderInfomation> infos = new ArrayList<>();
			if (known != null) {
				infos.addAll(known.getOrderInformations());
			}
			// Duplicates are found by the order info's equals; recording the same order a second
			// time writes nothing.
			if (infos.contains(info)) {
				return Result.none();
			}
			infos.add(info);
			return write(t, DTOrderInformation.class, new DTOrderInformation(new DTOrderInformation.CWOrderInformations(infos)));
		});
	}

	public static Result<None, DSErr> writeStoreLocation(DataSourceTransaction t, StoreLocation store) {
		return write(t, DTStoreLocation.class, new DTStoreLocation(store));
	}

	/**
	 * Sets one field of the entry, keeping the others.
	 */
	private static <F extends Field<?>> Result<None, DSErr> write(DataSourceTransaction t, Class<F> type, F field) {
		// Read, modify and write of the whole file: fields other than the one given keep their
		// stored values, and a parse error returns before anything is written.
		return readJson(t, INDEX).ifOk(json -> {
			json.put("dataSourceId", INDEX_DATA_SOURCE);
			Result<DTO, DSErr> old = DTO.fromJson(json);
			if (old.hasErr()) {
				return Result.castErr(old);
			}
			DTO dto = DTOBuilder.from(old.get()).put(type, field).create();
			// Overwrites the file with the whole entry as UTF-8 JSON.
			return DS.write(t, INDEX, DTO.toJson(dto).toString().getBytes(StandardCharsets.UTF_8));
		});
	}

	/**
	 * The JSON object of the file, empty if there is none.
	 */
	static Result<JSONObject, DSErr> readJson(DataSourceTransaction t, Path path) {
		Result<Boolean, DSErr> exists = DS.exists(t, path);
		if (exists.hasErr()) {
			return Result.castErr(exists);
		}
		// A missing file reads as an empty object rather than an error; bytes that are not valid
		// JSON become a ProtocolError naming the path.
		if (!exists.get()) {
			return Result.ok(new JSONObject());
		}
		return DS.readBytes(t, path).ifOk(bytes -> {
			try {
				return Result.ok(new JSONObject(new String(bytes, StandardCharsets.UTF_8)));
			} catch (JSONException e) {
				return Result.err(new DSErr(DSErr.DSErrType.ProtocolError, "broken " + path, e));
			}
		});
	}

	/**
	 * A null array, as from an absent key, becomes an empty array.
	 */
	private static String[] strings(JSONArray a) {
		if (a == null) {
			return new String[0];
		}
		String[] s = new String[a.length()];
		for (int i = 0; i < s.length; i++) {
			s[i] = a.getString(i);
		}
		return s;
	}

	private static JSONArray array(String[] values) {
		JSONArray a = new JSONArray();
		for (String v : values) {
			a.put(v);
		}
		return a;
	}

	private static String serialize(Object o) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(o);
		} catch (IOException e) {
			// A serialization failure is thrown unchecked rather than returned as a Result, so it
			// leaves the DTO write as an exception.
			throw new IllegalStateException("cannot store " + o, e);
		}
		return Base64.getEncoder().encodeToString(bytes.toByteArray());
	}

	private static Object deserialize(String s) {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(s))) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				// Each class named in the stream passes through this check before it is loaded; a
				// name outside the allowed set stops reading with InvalidClassException, which the
				// catch below rethrows as IllegalStateException.
				if (!isStorable(desc.getName())) {
					throw new InvalidClassException(desc.getName(), "not a stored type");
				}
				return super.resolveClass(desc);
			}
		}) {
			return in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalStateException("cannot read a stored value", e);
		}
	}

	private static boolean isStorable(String name) {
		String n = name.replaceFirst("^\\[+L?", "");
		return n.length() <= 1 || n.startsWith("java.") || n.startsWith("de.brilaro.");
	}
}
