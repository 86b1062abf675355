package de.brilaro.cewe.project;

import com.brilaro.wiz.connector.datasource.WIZDataSource;

import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.projectmanager.Scrapers;
import de.brilaro.projectmanager.meta.DTProjectStatus;
import de.brilaro.projectmanager.meta.DTProjectType;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import std.Function;
import std.None;
import std.Optional;
import std.Err;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.TaskWithProgress;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.DataSourceTransaction;
import std.datasource.Iterator;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTLocalFile;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.Capabilities;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;
import std.datasource.implementations.VFSUnix;

/**
 * The user's projects: one folder per project in the workspace folder, each a repository that is
 * the project's data source ({@link WIZDataSource}). The index lists one entry per project (see
 * {@link CWProjectIndex}); it is built from the projects' own data and kept in memory.
 */
public class CWWorkspace {

	/**
	 * The folders older app versions kept their projects in, below the external storage.
	 */
	public enum LegacyWorkspace {
		MPS_2014("photoworld2014"), MPS_2x("photoworld");

		private final String mFolder;

		LegacyWorkspace(String folder) {
			mFolder = folder;
		}

		File getFolder(File externalStorage) {
			return new File(externalStorage, mFolder);
		}
	}

	/**
	 * A project id that cannot name a project folder or is in use.
	 */
	public static class InvalidProjectId extends Exception {
		public InvalidProjectId(String message) {
			super(message);
		}
	}

	/**
	 * A project of a kind this app does not know.
	 */
	public static class UnsupportedProjectTypeException extends Exception {
		public UnsupportedProjectTypeException(String message) {
			super(message);
		}
	}

	/**
	 * The project kinds and their classes (by name, so that a kind whose class is not in the app
	 * is simply unsupported).
	 */
	private static final String[][] KINDS = {
			{"cwbook", "de.brilaro.cewe.book.CWProjectBook"},
			{"cwcalendar", "de.brilaro.cewe.calendar.CWProjectCalendar"},
			{"cwadventcalendar", "de.brilaro.cewe.adventcalendar.CWProjectAdventCalendar"},
			{"cwcard", "de.brilaro.cewe.card.CWProjectCard"},
			{"cwpostcard", "de.brilaro.cewe.postcard.CWProjectPostcard"},
			{"cwposter", "de.brilaro.cewe.poster.CWProjectPoster"},
			{"cwwalldeco", "de.brilaro.cewe.poster.CWProjectWallDeco"},
			{"cwphotoscreen", "de.brilaro.cewe.photoscreen.CWProjectPhotoscreen"},
			{"cwprintcreative", "de.brilaro.cewe.printcreative.CWProjectPrintCreative"},
			{"PHOTO_DESK_XTCI", "de.brilaro.cewe.prints.CWProjectXTCIPrints"},
			{"PHOTO_DESK_OMS", "de.brilaro.cewe.prints.CWProjectOMSPrints"},
	};

	private static final String IMPORTED_MARKER = ".imported";

	private final File                      mFolder;
	private final File                      mTmpFolder;
	private final CWResourcesFactory        mResources;
	private final Map<String, WIZDataSource> mOpen     = new TreeMap<>();
	private final Set<String>               mCustom   = new HashSet<>();
	private Map<String, DTO>                mEntries;
	private final Index                     mIndex    = new Index();
	private DataSourcePool                  mPhotoSources;

	public CWWorkspace(File folder, CWResourcesFactory resources) {
		mFolder = folder;
		mTmpFolder = new File(folder, ".tmp");
		mResources = resources;
	}

	public File getFolder() {
		return mFolder;
	}

	/**
	 * The data sources of the photos that the projects use (the app's photo sources), or null.
	 */
	public DataSourcePool getPhotoSources() {
		return mPhotoSources;
	}

	public void setPhotoSources(DataSourcePool photoSources) {
		mPhotoSources = photoSources;
	}

	/**
	 * The kinds of projects the app can open, by the kind kept in the index.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Class<? extends CWProject>> getProjectModelKinds() {
		Map<String, Class<? extends CWProject>> kinds = new LinkedHashMap<>();
		for (String[] kind : KINDS) {
			try {
				kinds.put(kind[0], (Class<? extends CWProject>) Class.forName(kind[1]));
			} catch (ClassNotFoundException | LinkageError e) {
				// a product this app is built without
			}
		}
		return kinds;
	}

	private String kindOf(Class<?> type) {
		for (String[] kind : KINDS) {
			if (kind[1].equals(type.getName())) {
				return kind[0];
			}
		}
		return null;
	}

	/**
	 * Creates an empty project of the given class with a new id. The error is always a DSErr; the
	 * caller names it as DSErr or as Err.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public synchronized <P extends CWProject<?>, E extends Err> Result<P, E> create(Class<P> type, String name, DTProjectStatus.ProjectStatus status) {
		return (Result) createProject(type, name, status);
	}

	private <P extends CWProject<?>> Result<P, DSErr> createProject(Class<P> type, String name, DTProjectStatus.ProjectStatus status) {
		String kind = kindOf(type);
		if (kind == null) {
			return Result.err(new DSErr(DSErr.DSErrType.ProtocolError, "not a project kind of the workspace: " + type.getName()));
		}
		String id = UUID.randomUUID().toString();
		Result<DataSource, DSErr> data = open(id);
		if (data.hasErr()) {
			return Result.castErr(data);
		}
		Result<None, DSErr> written = data.get().execute(DataSource.IsolationLevel.Default, t -> {
			Result<None, DSErr> r = CWProjectIndex.writeProjectType(t, kind);
			if (r.isOk()) {
				r = CWProjectIndex.writeProjectStatus(t, status);
			}
			if (r.isOk()) {
				r = Scrapers.writeProjectName(t, name);
			}
			if (r.isOk()) {
				r = Scrapers.writeProjectVersion(t, CWProject.DATA_VERSION);
			}
			return r;
		});
		if (written.hasErr()) {
			return Result.castErr(written);
		}
		P project;
		try {
			project = type.newInstance();
		} catch (InstantiationException | IllegalAccessException e) {
			return Result.err(new DSErr(DSErr.DSErrType.ProtocolError, "cannot make a " + type.getName(), e));
		}
		project.attach(this, id, data.get(), tmp(id), mResources);
		updateIndex(id);
		return Result.ok(project);
	}

	/**
	 * Opens a project with its document.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public synchronized Result<CWProject, DSErr> load(String id) {
		if (!isProjectFolder(id)) {
			return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "no project " + id));
		}
		Result<DataSource, DSErr> data = open(id);
		if (data.hasErr()) {
			return Result.castErr(data);
		}
		Result<DTO, DSErr> entry = data.get().execute(DataSource.IsolationLevel.None, t -> CWProjectIndex.readEntry(t, id));
		if (entry.hasErr()) {
			return Result.castErr(entry);
		}
		String kind = entry.get().get(DTProjectType.class, "");
		Class<? extends CWProject> type = getProjectModelKinds().get(kind);
		if (type == null) {
			return Result.err(new DSErr(DSErr.DSErrType.UnsupportedProtocolVersion, "project " + id + " is of an unknown kind",
					new UnsupportedProjectTypeException(kind)));
		}
		CWProject project;
		try {
			project = type.newInstance();
		} catch (InstantiationException | IllegalAccessException e) {
			return Result.err(new DSErr(DSErr.DSErrType.ProtocolError, "cannot make a " + type.getName(), e));
		}
		project.attach(this, id, data.get(), tmp(id), mResources);
		Result<None, DSErr> model = project.loadModel();
		if (model.hasErr()) {
			return Result.castErr(model);
		}
		return Result.ok(project);
	}

	/**
	 * Copies a project into a new one with an id of its own: the same content, not linked to the
	 * original's cloud project.
	 */
	@SuppressWarnings("rawtypes")
	public synchronized Result<CWProject, DSErr> copy(String id) {
		String copyId = UUID.randomUUID().toString();
		try {
			copyTree(new File(mFolder, id), new File(mFolder, copyId));
		} catch (IOException e) {
			return Result.err(DS.mapDSErr(e, "cannot copy project " + id));
		}
		Result<None, DSErr> unlinked = open(copyId).ifOk(data -> data.execute(DataSource.IsolationLevel.Default,
				t -> CWProjectIndex.writeRemoteProjectId(t, null)));
		updateIndex(copyId).logErr();
		return unlinked.hasErr() ? Result.castErr(unlinked) : load(copyId);
	}

	/**
	 * The data source of a project, without reading its document.
	 */
	public synchronized Result<DataSource, DSErr> loadProjectDataSource(String id) {
		if (!isProjectFolder(id)) {
			return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "no project " + id));
		}
		return open(id);
	}

	public synchronized Result<Boolean, DSErr> has(String id) {
		return Result.ok(isProjectFolder(id));
	}

	public synchronized Result<None, DSErr> remove(String id) {
		WIZDataSource open = mOpen.remove(id);
		if (open != null) {
			open.destroy();
		}
		try {
			deleteTree(new File(mFolder, id));
			deleteTree(new File(mTmpFolder, id));
		} catch (IOException e) {
			return Result.err(DS.mapDSErr(e, "cannot remove project " + id));
		}
		if (mEntries != null) {
			mEntries.remove(id);
		}
		return Result.none();
	}

	/**
	 * Removes all projects.
	 */
	public synchronized Result<None, DSErr> clear() {
		for (String id : listProjectIds()) {
			Result<None, DSErr> r = remove(id);
			if (r.hasErr()) {
				return r;
			}
		}
		return Result.none();
	}

	/**
	 * Reserves a project folder for an id chosen by the caller (e.g. a project fetched from the
	 * cloud or restored from a damaged one), which the caller then fills; see
	 * {@link #stopCustomProject(String)}.
	 *
	 * @param create whether the folder may be made; else it must exist
	 */
	public synchronized File startCustomProject(String id, boolean create) throws IOException, InvalidProjectId {
		if (id == null || id.isEmpty() || id.startsWith(".") || id.contains("/") || id.contains(File.separator)) {
			throw new InvalidProjectId("not a project id: " + id);
		}
		if (mCustom.contains(id)) {
			throw new InvalidProjectId("project in use: " + id);
		}
		File folder = new File(mFolder, id);
		if (folder.exists() && !create) {
			WIZDataSource open = mOpen.remove(id);
			if (open != null) {
				open.destroy();
			}
			mCustom.add(id);
			return folder;
		}
		if (folder.exists() || !create) {
			throw new InvalidProjectId(folder.exists() ? "project exists: " + id : "no project " + id);
		}
		if (!folder.mkdirs()) {
			throw new IOException("cannot create " + folder);
		}
		mCustom.add(id);
		return folder;
	}

	/**
	 * Ends {@link #startCustomProject}: the project is opened and enters the index.
	 */
	public synchronized void stopCustomProject(String id) {
		mCustom.remove(id);
		updateIndex(id).logErr();
	}

	/**
	 * Reads the index entry of one project again (after it was changed outside a save).
	 */
	public synchronized Result<None, DSErr> updateIndex(String id) {
		if (mEntries == null) {
			return Result.none();
		}
		if (!isProjectFolder(id)) {
			mEntries.remove(id);
			return Result.none();
		}
		Result<DTO, DSErr> entry = readEntry(id);
		if (entry.hasErr()) {
			mEntries.remove(id);
			return Result.castErr(entry);
		}
		mEntries.put(id, entry.get());
		return Result.none();
	}

	/**
	 * Forgets the index; it is read again from the projects when asked for.
	 */
	public synchronized void clearIndexCache() {
		mEntries = null;
	}

	/**
	 * The index of the projects, a data source with one entry per project.
	 */
	public synchronized Result<DataSource, DSErr> getIndex() {
		if (mEntries == null) {
			Map<String, DTO> entries = new TreeMap<>();
			for (String id : listProjectIds()) {
				Result<DTO, DSErr> entry = readEntry(id);
				if (entry.isOk()) {
					entries.put(id, entry.get());
				} else {
					org.slf4j.LoggerFactory.getLogger(getClass()).warn("project {} left out of the index", id, entry.getErr().asException());
				}
			}
			mEntries = entries;
		}
		return Result.ok(mIndex);
	}

	/**
	 * The index, read in the background.
	 */
	public TaskWithProgress<Float, DataSource, DSErr> getIndexAsync() {
		TaskWithProgress<Float, DataSource, DSErr> task = TaskWithProgress.create(Exec.inBackground(), Float.class, ctx -> {
			Result<DataSource, DSErr> index = getIndex();
			ctx.publishProgress(1f);
			return index;
		});
		return task;
	}

	/**
	 * Whether the legacy workspace holds projects that were not taken over yet.
	 */
	public boolean doesWorkspaceNeedImport(LegacyWorkspace legacy, File externalStorage) {
		File folder = legacy.getFolder(externalStorage);
		return folder.isDirectory() && !new File(folder, IMPORTED_MARKER).exists() && !legacyProjects(folder).isEmpty();
	}

	/**
	 * Copies the projects of the legacy workspace into new projects; their files stay as they
	 * were, for the product's migration to read. The legacy folder is marked as taken over.
	 */
	public void importWorkspace(LegacyWorkspace legacy, File externalStorage) throws IOException {
		File folder = legacy.getFolder(externalStorage);
		List<String> imported = new ArrayList<>();
		for (File project : legacyProjects(folder)) {
			String id = UUID.randomUUID().toString();
			imported.add(id);
			Result<DataSource, DSErr> data;
			synchronized (this) {
				data = open(id);
			}
			if (data.hasErr()) {
				discard(imported);
				throw new IOException("cannot create a project for " + project, data.getErr().asException());
			}
			Result<None, DSErr> copied = data.get().execute(DataSource.IsolationLevel.Default, t -> {
				Result<None, DSErr> r = copyInto(t, project, Path.getRoot());
				return r.isOk() ? Scrapers.writeProjectName(t, project.getName()) : r;
			});
			if (copied.hasErr()) {
				discard(imported);
				throw new IOException("cannot copy " + project, copied.getErr().asException());
			}
			updateIndex(id).logErr();
		}
		Files.write(new File(folder, IMPORTED_MARKER).toPath(), new byte[0]);
	}

	private void discard(List<String> ids) {
		for (String id : ids) {
			remove(id).logErr();
		}
	}

	private static List<File> legacyProjects(File folder) {
		List<File> projects = new ArrayList<>();
		File[] files = folder.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory() && !f.getName().startsWith(".")) {
					projects.add(f);
				}
			}
		}
		Collections.sort(projects);
		return projects;
	}

	private static Result<None, DSErr> copyInto(DataSourceTransaction t, File dir, Path path) {
		File[] files = dir.listFiles();
		if (files == null) {
			return Result.none();
		}
		for (File f : files) {
			Path child = Path.createChild(path, f.getName());
			Result<None, DSErr> r;
			if (f.isDirectory()) {
				r = copyInto(t, f, child);
			} else {
				try {
					r = DS.write(t, child, Files.readAllBytes(f.toPath()));
				} catch (IOException e) {
					r = Result.err(DS.mapDSErr(e, "cannot read " + f));
				}
			}
			if (r.hasErr()) {
				return r;
			}
		}
		return Result.none();
	}

	private Result<DTO, DSErr> readEntry(String id) {
		Result<DataSource, DSErr> data = open(id);
		if (data.hasErr()) {
			return Result.castErr(data);
		}
		return data.get().execute(DataSource.IsolationLevel.None, t -> CWProjectIndex.readEntry(t, id))
				.ifOk(dto -> Result.ok(DTOBuilder.from(dto).put(DTLocalFile.class, new DTLocalFile(new File(mFolder, id)))
						.put(DTLastMod.class, new DTLastMod(lastSaved(new File(mFolder, id)))).create()));
	}

	/**
	 * When the project was last saved: when its head last moved (else when its folder changed).
	 */
	private static long lastSaved(File project) {
		File head = new File(project, "refs/heads/master");
		return head.exists() ? head.lastModified() : project.lastModified();
	}

	private boolean isProjectFolder(String id) {
		return id != null && !id.startsWith(".") && !mCustom.contains(id) && new File(mFolder, id).isDirectory();
	}

	private List<String> listProjectIds() {
		List<String> ids = new ArrayList<>();
		File[] files = mFolder.listFiles();
		if (files != null) {
			for (File f : files) {
				if (isProjectFolder(f.getName())) {
					ids.add(f.getName());
				}
			}
		}
		Collections.sort(ids);
		return ids;
	}

	private Result<DataSource, DSErr> open(String id) {
		WIZDataSource ds = mOpen.get(id);
		if (ds == null) {
			try {
				ds = WIZDataSource.open("data" + id, new File(mFolder, id));
			} catch (IOException e) {
				return Result.err(DS.mapDSErr(e, "cannot open project " + id));
			}
			mOpen.put(id, ds);
		}
		return Result.ok(ds);
	}

	private DataSource tmp(String id) {
		File dir = new File(mTmpFolder, id);
		dir.mkdirs();
		return new VFSUnix("tmp" + id, dir);
	}

	private static void copyTree(File from, File to) throws IOException {
		String[] children = from.list();
		if (children == null) {
			Files.copy(from.toPath(), to.toPath());
			return;
		}
		if (!to.mkdirs()) {
			throw new IOException("cannot create " + to);
		}
		for (String c : children) {
			copyTree(new File(from, c), new File(to, c));
		}
	}

	private static void deleteTree(File f) throws IOException {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				deleteTree(c);
			}
		}
		if (f.exists() && !f.delete()) {
			throw new IOException("cannot delete " + f);
		}
	}

	/**
	 * The index as a data source: a list of all entries, or the one entry of an id.
	 */
	private final class Index implements DataSource {
		private final Capabilities mCapabilities = Capabilities.CapabilitiesBuilder.declare()
				.addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterId.class)))
				.addIsolation(Capabilities.Cap.guaranteed(IsolationLevel.None))
				.addIsolation(Capabilities.Cap.guaranteed(IsolationLevel.Default))
				.addAbstraction(Capabilities.Cap.guaranteed(DSQuery.class))
				.addProjection(Capabilities.Cap.guaranteed(DTId.class))
				.create();

		@Override
		public String getId() {
			return CWProjectIndex.INDEX_DATA_SOURCE;
		}

		@Override
		public <T> Result<T, DSErr> execute(IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> function) {
			return function.apply(new Transaction());
		}

		private final class Transaction implements DataSourceTransaction, DSQuery {
			@Override
			public <T> Result<T, DSErr> getAbstraction(Class<T> abstractionType) {
				if (abstractionType == DSQuery.class) {
					return Result.ok(abstractionType.cast(this));
				}
				return Result.err(DSErr.invalidAbstraction(abstractionType));
			}

			@Override
			public Result<Capabilities, DSErr> getCapabilities() {
				return Result.ok(mCapabilities);
			}

			@Override
			public <T> Result<T, DSErr> withEntries(Query query, Function<Result<T, DSErr>, Iterator<DTO>> func) {
				List<DTO> entries;
				synchronized (CWWorkspace.this) {
					Result<DataSource, DSErr> index = getIndex();
					if (index.hasErr()) {
						return Result.castErr(index);
					}
					entries = new ArrayList<>(mEntries.values());
				}
				Optional<QueryByFilterId.QueryByFilterIdAccess> byId = Queries.getMaster(QueryByFilterId.class).apply(query);
				if (byId.isPresent()) {
					List<DTO> one = new ArrayList<>();
					for (DTO dto : entries) {
						if (dto.get(DTId.class, null).equals(byId.get().getId())) {
							one.add(dto);
						}
					}
					entries = one;
				}
				return func.apply(DS.iteratorFrom(entries));
			}
		}
	}
}
