package de.brilaro.cewe.prints;

import de.brilaro.cewe.prints.model.Print;
import de.brilaro.cewe.prints.model.PrintCollection;
import de.brilaro.cewe.project.CWPrjCheckResult;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.check.issues.base.Issue;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.ConstructionManualsProvider;
import de.brilaro.android.core.ui.dialogs.ProgressWithTextCallback;
import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;
import de.brilaro.property.Properties;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import std.None;
import std.Optional;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/**
 * A project of photo prints; its document, a {@link PrintCollection}, is kept as JSON in
 * {@link #DOCUMENT}.
 */
public abstract class CWProjectAbstractPrints extends CWProject<PrintCollection> {

	public static final Path DOCUMENT = Path.create("prints.json");

	@Override
	public Class<PrintCollection> getProjectModelType() {
		return PrintCollection.class;
	}

	/**
	 * Starts a new document with one print of each photo.
	 *
	 * @param articleId the format of the prints, may be null
	 */
	public void initEmpty(String name, List<Id> photos, String articleId) {
		PrintCollection collection = Properties.create(PrintCollection.class);
		collection.prints().set(new ArrayList<>());
		collection.lastUsedSettings().get().defaultArticleId().set(articleId);
		PrintsEditor editor = new PrintsEditor(collection);
		for (Id photo : photos) {
			editor.addPrint(photo, articleId, collection.lastUsedSettings().get().defaultQuantity().get(),
					collection.lastUsedSettings().get().defaultAspectRatio().get());
		}
		setModel(collection);
	}

	/**
	 * The prints of the document (a list that may be changed), empty without a document.
	 */
	public List<Print> getPrints() {
		if (!getModel().isPresent()) {
			return new ArrayList<>();
		}
		PrintCollection collection = getModel().get();
		List<Print> prints = collection.prints().get();
		if (!(prints instanceof ArrayList)) {
			prints = new ArrayList<>(prints);
			collection.prints().set(prints);
		}
		return prints;
	}

	/**
	 * A helper working on the document: {@link PrintsEditor}; none without a document.
	 */
	public <T> Optional<T> getAbstraction(Class<T> type) {
		if (type == PrintsEditor.class && getModel().isPresent()) {
			return Optional.some(type.cast(new PrintsEditor(getModel().get())));
		}
		return Optional.none();
	}

	/**
	 * The formats of the prints, each once, in order; ids that are not numbers are left out.
	 */
	@Override
	public List<Integer> getArticleIds() {
		Set<Integer> ids = new LinkedHashSet<>();
		for (Print print : getPrints()) {
			String id = print.articleId().get();
			if (id == null) {
				continue;
			}
			try {
				ids.add(Integer.parseInt(id.substring(id.indexOf(':') + 1)));
			} catch (NumberFormatException e) {
				// not an article of the product data
			}
		}
		return new ArrayList<>(ids);
	}

	@Override
	protected Result<PrintCollection, DSErr> readModel(DataSourceTransaction t) {
		Result<Boolean, DSErr> exists = DS.exists(t, DOCUMENT);
		if (exists.hasErr()) {
			return Result.castErr(exists);
		}
		if (!exists.get()) {
			return Result.ok(null);
		}
		return DS.readBytes(t, DOCUMENT).ifOk(bytes -> {
			JSONObject json;
			try {
				json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
			} catch (JSONException e) {
				return Result.err(new DSErr(DSErr.DSErrType.ProtocolError, "broken " + DOCUMENT, e));
			}
			Result<PrintCollection, ?> collection = Properties.read(PrintCollection.class, json);
			if (collection.hasErr()) {
				return Result.err(new DSErr(DSErr.DSErrType.ProtocolError, "cannot read " + DOCUMENT + ": " + collection.getErr()));
			}
			collection.get().prints().set(new ArrayList<>(collection.get().prints().get()));
			return Result.ok(collection.get());
		});
	}

	@Override
	protected Result<None, DSErr> writeModel(DataSourceTransaction t, PrintCollection model) {
		Result<JSONObject, ?> json = Properties.write(PrintCollection.class, model, JSONObject.class);
		if (json.hasErr()) {
			return Result.err(new DSErr(DSErr.DSErrType.ProtocolError, "cannot write the prints: " + json.getErr()));
		}
		return DS.write(t, DOCUMENT, json.get().toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * A collection without prints cannot be ordered.
	 */
	@Override
	protected List<Issue> checkModel(PrintCollection model, ProgressWithTextCallback callback, ConstructionManualsProvider manuals) {
		List<Issue> issues = new ArrayList<>();
		if (model.prints().isEmpty() || model.prints().get().isEmpty()) {
			issues.add(new CWPrjCheckResult(CWPrjCheckResult.ProjectCheckResultType.CRITICAL_EMPTY_PROJECT));
		}
		return issues;
	}
}
