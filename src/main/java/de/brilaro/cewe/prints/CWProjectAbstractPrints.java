/*
 * Stores a prints project's PrintCollection as the XML file prints.xml and derives its order data
 * from that collection. readModel turns the root's attributes into the last used settings and each
 * direct "print" child into a Print. writeModel builds the same shape, so each value written by
 * set reads back through text, id or the enum's valueOf. getArticleIds and the order converter
 * both go through quantities, which walks getPrints and sums the quantities for each numeric
 * article id in first-seen order. getPrints and PrintsEditor both replace a print list that is not
 * an ArrayList with an ArrayList copy set back on the model, so later edits change the document
 * itself.
 */
package de.brilaro.cewe.prints;

import de.brilaro.cewe.cart.XTCIConverter;
import de.brilaro.cewe.prints.model.LastUsedSettings;
import de.brilaro.cewe.prints.model.Print;
import de.brilaro.cewe.prints.model.PrintAspectRatio;
import de.brilaro.cewe.prints.model.PrintCollection;
import de.brilaro.cewe.prints.model.PrintOrientation;
import de.brilaro.cewe.project.CWPrjCheckResult;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.check.issues.base.Issue;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.ConstructionManualsProvider;
import de.brilaro.cewe.xtci.model.OrderPosition;
import de.brilaro.android.core.ui.dialogs.ProgressWithTextCallback;
import de.brilaro.property.Properties;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import std.ArrayFloat;
import std.None;
import std.Optional;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/**
 * A project of photo prints; its document, a {@link PrintCollection}, is kept as XML in
 * {@link #DOCUMENT} (a "prints" root with the last used settings as attributes, a "print" element
 * each with its photo in "file"), where the project migrations look for it.
 */
public abstract class CWProjectAbstractPrints extends CWProject<PrintCollection> {

	public static final Path DOCUMENT = Path.create("prints.xml");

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
		// The fresh ArrayList lets getPrints and PrintsEditor use this list in place rather than
		// copying it.
		collection.prints().set(new ArrayList<>());
		collection.lastUsedSettings().get().defaultArticleId().set(articleId);
		PrintsEditor editor = new PrintsEditor(collection);
		for (Id photo : photos) {
			// Each print takes the settings' current default quantity and aspect ratio, so every
			// print of a new document starts with the same values.
			editor.addPrint(photo, articleId, collection.lastUsedSettings().get().defaultQuantity().get(),
					collection.lastUsedSettings().get().defaultAspectRatio().get());
		}
		// The model is set only after all prints exist, so it never holds a half-built collection.
		setModel(collection);
	}

	/**
	 * The prints of the document (a list that may be changed), empty without a document.
	 */
	public List<Print> getPrints() {
		// Without a model, the result is a new list that belongs to nothing, so adding to it has
		// no effect.
		if (!getModel().isPresent()) {
			return new ArrayList<>();
		}
		PrintCollection collection = getModel().get();
		List<Print> prints = collection.prints().get();
		// Any other list type is copied into an ArrayList and set back, so the returned list is
		// the one the model holds and a caller's edits land in the document.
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
		// Only PrintsEditor is offered. Each call makes a new editor on the same model, so editors
		// share state through the model alone.
		if (type == PrintsEditor.class && getModel().isPresent()) {
			return Optional.some(type.cast(new PrintsEditor(getModel().get())));
		}
		return Optional.none();
	}

	/**
	 * The formats of the prints, each once, in order.
	 */
	@Override
	public List<Integer> getArticleIds() {
		// The keys keep the insertion order of quantities, so the ids follow the first print of
		// each format.
		return new ArrayList<>(quantities().keySet());
	}

	/**
	 * One position per format of the prints, carrying the sum of their quantities count times.
	 */
	@Override
	public XTCIConverter createXTCIConverter() {
		return new XTCIConverter() {
			@Override
			public List<OrderPosition> convert(CWProject<?> project, int count) {
				List<OrderPosition> result = new ArrayList<>();
				// Positions are numbered 1, 2, ... by the list size. Example: sums {5: 3, 7: 1}
				// with count 2 give (1, 5, 6) and (2, 7, 2).
				for (Map.Entry<Integer, Integer> quantity : quantities().entrySet()) {
					result.add(new OrderPosition(result.size() + 1, quantity.getKey(), quantity.getValue() * count, null));
				}
				return result;
			}
		};
	}

	/**
	 * The sum of the prints' quantities of each format, in order; ids that are not numbers are left out.
	 */
	private Map<Integer, Integer> quantities() {
		Map<Integer, Integer> ids = new LinkedHashMap<>();
		for (Print print : getPrints()) {
			String id = print.articleId().get();
			if (id == null) {
				continue;
			}
			try {
				// Only the part after the first ':' is parsed. "ab:123" yields 123, and "123" has
				// no colon, so indexOf gives -1 and the whole string is parsed. Two prints of
				// "x:123" with quantities 2 and 3 merge to 123 → 5, while "x:abc" is skipped.
				ids.merge(Integer.parseInt(id.substring(id.indexOf(':') + 1)), print.quantity().get(), Integer::sum);
			} catch (NumberFormatException e) {
				// not an article of the product data
			}
		}
		return ids;
	}

	@Override
	protected Result<PrintCollection, DSErr> readModel(DataSourceTransaction t) {
		// A missing file is not an error: ok(null) means the project has no document yet.
		Result<Boolean, DSErr> exists = DS.exists(t, DOCUMENT);
		if (exists.hasErr()) {
			return Result.castErr(exists);
		}
		if (!exists.get()) {
			return Result.ok(null);
		}
		return DS.readBytes(t, DOCUMENT).ifOk(bytes -> {
			Element root;
			try {
				root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new java.io.ByteArrayInputStream(bytes)).getDocumentElement();
			} catch (Exception e) {
				// Any parse failure becomes a ProtocolError that names the file, with the cause
				// attached.
				return Result.err(new DSErr(DSErr.DSErrType.ProtocolError, "broken " + DOCUMENT, e));
			}
			PrintCollection collection = Properties.create(PrintCollection.class);
			LastUsedSettings settings = collection.lastUsedSettings().get();
			// Absent attributes give null here. The aspect ratio and quantity are set only when
			// present, so otherwise the new settings keep the values they were created with.
			settings.defaultArticleId().set(text(root, "defaultArticleId"));
			if (root.hasAttribute("defaultAspectRatio")) {
				settings.defaultAspectRatio().set(PrintAspectRatio.valueOf(root.getAttribute("defaultAspectRatio")));
			}
			if (root.hasAttribute("defaultQuantity")) {
				settings.defaultQuantity().set(Integer.parseInt(root.getAttribute("defaultQuantity")));
			}
			settings.filePickerSourceId().set(text(root, "filePickerSourceId"));
			settings.filePickerDirectory().set(id(root, "filePickerDirectory"));
			settings.filePickerOffset().set(id(root, "filePickerOffset"));
			List<Print> prints = new ArrayList<>();
			// Only direct "print" children are read, in document order. Whitespace text nodes and
			// other elements are skipped.
			for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (!(n instanceof Element) || !"print".equals(n.getNodeName())) {
					continue;
				}
				Element e = (Element) n;
				Print print = Properties.create(Print.class);
				print.id().set(text(e, "id"));
				print.resource().set(id(e, "file"));
				print.articleId().set(text(e, "articleId"));
				if (e.hasAttribute("quantity")) {
					print.quantity().set(Integer.parseInt(e.getAttribute("quantity")));
				}
				if (e.hasAttribute("aspectRatio")) {
					print.aspectRatio().set(PrintAspectRatio.valueOf(e.getAttribute("aspectRatio")));
				}
				if (e.hasAttribute("orientation")) {
					print.orientation().set(PrintOrientation.valueOf(e.getAttribute("orientation")));
				}
				if (e.hasAttribute("matrix")) {
					// The value is trimmed and split on runs of whitespace, so "1.0 0.0  2.5"
					// gives [1.0, 0.0, 2.5]. This matches the single-space join in writeModel.
					String[] values = e.getAttribute("matrix").trim().split("\\s+");
					float[] matrix = new float[values.length];
					for (int i = 0; i < values.length; i++) {
						matrix[i] = Float.parseFloat(values[i]);
					}
					print.matrix().set(ArrayFloat.fromValues(matrix));
				}
				prints.add(print);
			}
			collection.prints().set(prints);
			return Result.ok(collection);
		});
	}

	@Override
	protected Result<None, DSErr> writeModel(DataSourceTransaction t, PrintCollection model) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = doc.createElement("prints");
			doc.appendChild(root);
			// set omits null values, so an unset setting leaves no attribute and reads back as
			// null or as the default.
			LastUsedSettings settings = model.lastUsedSettings().get();
			set(root, "defaultArticleId", settings.defaultArticleId().get());
			set(root, "defaultAspectRatio", settings.defaultAspectRatio().get());
			set(root, "defaultQuantity", settings.defaultQuantity().get());
			set(root, "filePickerSourceId", settings.filePickerSourceId().get());
			set(root, "filePickerDirectory", settings.filePickerDirectory().get());
			set(root, "filePickerOffset", settings.filePickerOffset().get());
			for (Print print : model.prints().get()) {
				Element e = doc.createElement("print");
				root.appendChild(e);
				set(e, "id", print.id().get());
				set(e, "file", print.resource().get());
				set(e, "articleId", print.articleId().get());
				set(e, "quantity", print.quantity().get());
				set(e, "aspectRatio", print.aspectRatio().get());
				set(e, "orientation", print.orientation().get());
				ArrayFloat matrix = print.matrix().get();
				// A null matrix writes no attribute, and readModel then leaves the print's matrix
				// unset.
				if (matrix != null) {
					float[] values = new float[matrix.size()];
					matrix.getValues(values);
					StringBuilder sb = new StringBuilder();
					for (float v : values) {
						// The separator is added only once the builder holds text, so [1, 0.5]
						// becomes "1.0 0.5" with no leading space.
						sb.append(sb.length() > 0 ? " " : "").append(v);
					}
					e.setAttribute("matrix", sb.toString());
				}
			}
			javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
			// The encoding is fixed to UTF-8 so the declared encoding and the bytes written agree.
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.transform(new DOMSource(doc), new StreamResult(out));
		} catch (Exception e) {
			// A failure while building or serializing returns before DS.write, so the stored file
			// is left unchanged.
			return Result.err(new DSErr(DSErr.DSErrType.ProtocolError, "cannot write the prints", e));
		}
		return DS.write(t, DOCUMENT, out.toByteArray());
	}

	/**
	 * Sets the attribute to the value's text (an Id's and an enum's as they read back); none for null.
	 */
	private static void set(Element e, String name, Object value) {
		if (value != null) {
			// An enum uses name() rather than toString(), because toString may be overridden and
			// valueOf needs the declared name.
			e.setAttribute(name, value instanceof Enum ? ((Enum<?>) value).name() : value.toString());
		}
	}

	private static String text(Element e, String name) {
		// hasAttribute turns a missing attribute into null instead of the empty string that DOM
		// getAttribute returns.
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	private static Id id(Element e, String name) {
		// A value that Id.parse rejects becomes null rather than an error.
		Optional<Id> id = Id.parse(text(e, name));
		return id.isPresent() ? id.get() : null;
	}

	/**
	 * A collection without prints cannot be ordered.
	 */
	@Override
	protected List<Issue> checkModel(PrintCollection model, ProgressWithTextCallback callback, ConstructionManualsProvider manuals) {
		List<Issue> issues = new ArrayList<>();
		// Either test yields the same single critical issue. A non-empty list gives no issues.
		if (model.prints().isEmpty() || model.prints().get().isEmpty()) {
			issues.add(new CWPrjCheckResult(CWPrjCheckResult.ProjectCheckResultType.CRITICAL_EMPTY_PROJECT));
		}
		return issues;
	}
}
