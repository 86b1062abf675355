package de.brilaro.cewe.printcreative;

import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.HashMap;
import java.util.Map;

/**
 * The document of creative prints: one page per print. Each page has its own article (the print
 * height) and print quantity.
 */
public class ProjectDocumentCreativePrint extends ProjectDocument {
	private final Map<GroupId, Integer> mPageArticles = new HashMap<>();
	private final Map<GroupId, Integer> mPageQuantities = new HashMap<>();

	/**
	 * The article of the page, 0 if it has none yet.
	 */
	public synchronized int getPageArticleId(GroupId page) {
		Integer id = mPageArticles.get(page);
		return id == null ? 0 : id;
	}

	public synchronized void setPageArticleId(GroupId page, int articleId) {
		mPageArticles.put(page, articleId);
	}

	/**
	 * How many prints of the page are ordered, 1 if not set.
	 */
	public synchronized int getPageQuantity(GroupId page) {
		Integer q = mPageQuantities.get(page);
		return q == null ? 1 : q;
	}

	public synchronized void setPageQuantity(GroupId page, int quantity) {
		mPageQuantities.put(page, quantity);
	}

	/**
	 * Forgets the article and quantity of a removed page.
	 */
	public synchronized void removePageSettings(GroupId page) {
		mPageArticles.remove(page);
		mPageQuantities.remove(page);
	}

	@Override
	protected void writeExtra(Element root) {
		for (Map.Entry<GroupId, Integer> e : mPageArticles.entrySet()) {
			Element pe = root.getOwnerDocument().createElement("print");
			pe.setAttribute("group", e.getKey().name());
			pe.setAttribute("article", Integer.toString(e.getValue()));
			pe.setAttribute("quantity", Integer.toString(getPageQuantity(e.getKey())));
			root.appendChild(pe);
		}
	}

	@Override
	protected void readExtra(Element root) {
		NodeList children = root.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node n = children.item(i);
			if (n instanceof Element && "print".equals(n.getNodeName())) {
				Element pe = (Element) n;
				GroupId page = GroupId.valueOf(pe.getAttribute("group"));
				mPageArticles.put(page, Integer.parseInt(pe.getAttribute("article")));
				mPageQuantities.put(page, Integer.parseInt(pe.getAttribute("quantity")));
			}
		}
	}
}
