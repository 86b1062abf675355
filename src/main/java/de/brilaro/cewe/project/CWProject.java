package de.brilaro.cewe.project;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.Scale;
import com.brilaro.wdg.UtilBitmap;

import de.brilaro.android.core.ui.dialogs.ProgressWithTextCallback;
import de.brilaro.cewe.project.check.issues.base.Issue;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.ConstructionManualsProvider;
import de.brilaro.core.lang.Copyable;
import de.brilaro.history.History;
import de.brilaro.history.HistoryDescriptor;
import de.brilaro.cewe.ppm.migration.common.Migrate_FlagsAndStatesToMarkers;
import de.brilaro.cewe.ppm.migration.common.Migrate_RewriteUrisInVideoProperties;
import de.brilaro.cewe.ppm.migration.common.Migrate_RewriteVirtualFileSystemToDataSource;
import de.brilaro.projectmanager.Migration;
import de.brilaro.wdg.android.AndroidGraphics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import std.None;
import std.Optional;
import std.Procedure;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.Path;

/**
 * One project of the workspace: its data source (a repository folder of the workspace), the
 * product document (the model) and the facts the workspace index shows about it. A subclass per
 * product kind says how its document is read from and written to the project's data.
 *
 * @param <D> the type of the product document
 */
public abstract class CWProject<D> {

	/**
	 * Why a project is saved.
	 */
	public enum SafeKind {
		Auto, User, Maintenance, Crash
	}

	/**
	 * The folder of the project's extra images (previews).
	 */
	public static final String EXTRA_IMAGE_FOLDER_ID = "extras";
	/**
	 * The preview image shown for the project in lists and the cart.
	 */
	public static final String EXTRA_IMAGE_TEASER_ID = "teaser.png";

	private CWWorkspace        mWorkspace;
	private String             mId;
	private DataSource         mData;
	private DataSource         mTmp;
	private CWResourcesFactory mResources;
	private D                  mModel;
	private final History      mHistory = new History();

	/**
	 * Projects are made by {@link CWWorkspace#create} and {@link CWWorkspace#load}.
	 */
	protected CWProject() {
	}

	final void attach(CWWorkspace workspace, String id, DataSource data, DataSource tmp, CWResourcesFactory resources) {
		mWorkspace = workspace;
		mId = id;
		mData = data;
		mTmp = tmp;
		mResources = resources;
	}

	/**
	 * The kind of the project as kept in the index, e.g. "cwbook".
	 */
	public abstract String getProjectModelKind();

	public abstract Class<D> getProjectModelType();

	/**
	 * The ids of the articles the project orders.
	 */
	public abstract List<Integer> getArticleIds();

	/**
	 * The converter that turns this project into XTCI order positions; never null.
	 */
	public de.brilaro.cewe.cart.XTCIConverter createXTCIConverter() {
		return new de.brilaro.cewe.cart.XTCIConverter();
	}

	/**
	 * Reads the document from the project's data; a Result with no value if there is none yet.
	 */
	protected abstract Result<D, DSErr> readModel(DataSourceTransaction transaction);

	protected abstract Result<None, DSErr> writeModel(DataSourceTransaction transaction, D model);

	/**
	 * The issues of the document that block or spoil an order; none by default.
	 */
	protected List<Issue> checkModel(D model, ProgressWithTextCallback callback, ConstructionManualsProvider manuals) {
		return new ArrayList<>();
	}

	/**
	 * Mends what can be mended of the issues and returns those that are left.
	 */
	protected List<Issue> repairModel(D model, List<Issue> issues) {
		return new ArrayList<>(issues);
	}

	public String getId() {
		return mId;
	}

	public CWWorkspace getWorkspace() {
		return mWorkspace;
	}

	/**
	 * The project's own data source.
	 */
	public DataSource getData() {
		return mData;
	}

	/**
	 * A data source for temporary files of the project (not saved with it).
	 */
	public DataSource getTmp() {
		return mTmp;
	}

	/**
	 * The data sources the project's files are read from: its own, the temporary one and the
	 * photo sources of its workspace.
	 */
	public DataSourcePool getDSPool() {
		return DataSourcePool.merge(mWorkspace.getPhotoSources(), DataSourcePool.create(mData, mTmp));
	}

	public CWResourcesFactory getCWResources() {
		return mResources;
	}

	public String getDisplayName() {
		Result<DTO, DSErr> entry = mData.execute(DataSource.IsolationLevel.None,
				t -> CWProjectIndex.readEntry(t, mId));
		return entry.isOk() ? entry.get().get(DTDisplayName.class, mId) : mId;
	}

	public Optional<D> getModel() {
		return mModel == null ? Optional.<D>none() : Optional.some(mModel);
	}

	/**
	 * The data version of the projects that this app writes: that of the newest migration.
	 */
	public static final long DATA_VERSION = Migration.toFixedLong(2016, 9, 1, 12, 1, 0);

	/**
	 * The migrations of the data that older app versions wrote (project.ppm or prints.xml), oldest
	 * first; each runs once on loading a project of an older data version.
	 */
	List<Migration> getMigrations() {
		return Arrays.asList(
				Migration.create(new Migrate_FlagsAndStatesToMarkers(this), 2016, 3, 1, 12, 0, "area flags become markers"),
				Migration.create(new Migrate_RewriteVirtualFileSystemToDataSource(this), 2016, 9, 1, 12, 0, "file system uris become data source ids"),
				Migration.createFromExplicitVersion(new Migrate_RewriteUrisInVideoProperties(this), DATA_VERSION, "video uris become data source ids"));
	}

	public void setModel(D model) {
		mModel = model;
	}

	/**
	 * Loads the document from the project's data.
	 */
	Result<None, DSErr> loadModel() {
		Result<D, DSErr> model = mData.execute(DataSource.IsolationLevel.Default, t -> {
			for (Migration migration : getMigrations()) {
				Result<None, DSErr> migrated = migration.apply(t);
				if (migrated.hasErr()) {
					return Result.castErr(migrated);
				}
			}
			return readModel(t);
		});
		if (model.hasErr()) {
			return Result.castErr(model);
		}
		mModel = model.get();
		return Result.none();
	}

	public Result<None, DSErr> save(SafeKind kind) {
		return save(kind, t -> {
		});
	}

	/**
	 * Writes the document and the project's kind into its data, then runs more writes of the caller
	 * in the same transaction, and updates the workspace index.
	 */
	public Result<None, DSErr> save(SafeKind kind, Procedure<DataSourceTransaction> more) {
		Result<None, DSErr> res = mData.execute(DataSource.IsolationLevel.Default, t -> {
			Result<None, DSErr> r = CWProjectIndex.writeProjectType(t, getProjectModelKind());
			if (r.isOk() && mModel != null) {
				r = writeModel(t, mModel);
			}
			if (r.isOk()) {
				more.apply(t);
			}
			return r;
		});
		if (res.isOk() && mWorkspace != null) {
			mWorkspace.updateIndex(mId);
		}
		return res;
	}

	public List<Issue> check(ProgressWithTextCallback callback, ConstructionManualsProvider manuals) throws InterruptedException {
		if (Thread.interrupted()) {
			throw new InterruptedException();
		}
		if (mModel == null) {
			return new ArrayList<>();
		}
		return checkModel(mModel, callback, manuals);
	}

	public List<Issue> repair(List<Issue> issues) throws InterruptedException {
		if (Thread.interrupted()) {
			throw new InterruptedException();
		}
		if (mModel == null || issues.isEmpty()) {
			return new ArrayList<>(issues);
		}
		return repairModel(mModel, issues);
	}

	/**
	 * The undo history of the given project.
	 */
	public History getHistoryProvider(CWProject<?> project) {
		return project.mHistory;
	}

	/**
	 * Makes (a copy of) the document of the given version the current one, so that the history's
	 * version stays as it was.
	 */
	@SuppressWarnings("unchecked")
	public void restoreFromHistory(HistoryDescriptor descriptor) {
		if (descriptor != null) {
			Object version = descriptor.getVersion();
			mModel = (D) (version instanceof Copyable ? ((Copyable<?>) version).copy() : version);
		}
	}

	public Result<IBitmap, DecErr> loadExtraImage(String name) {
		return loadExtraImage(AndroidGraphics.getInstance(), name);
	}

	public Result<IBitmap, DecErr> loadExtraImage(IGraphics graphics, String name) {
		return UtilBitmap.decodeBitmap(graphics, mData, Path.create(EXTRA_IMAGE_FOLDER_ID, name).toId(mData.getId()), Scale.none());
	}

	public Result<None, DSErr> saveExtraImage(DataSourceTransaction transaction, IBitmap bitmap, String name) {
		return DS.write(transaction, Path.create(EXTRA_IMAGE_FOLDER_ID, name), out -> {
			Result<None, ?> r = UtilBitmap.encodeBitmap(bitmap, out, IGraphics.IImageFormat.PNG, 100);
			if (r.hasErr()) {
				return Result.err(new DSErr(DSErr.DSErrType.ProtocolError, "cannot encode " + name));
			}
			return Result.none();
		});
	}
}
