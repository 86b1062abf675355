/*
 * Edits the print list of one PrintCollection in place. Each method goes through prints(), which
 * ensures the model holds an ArrayList, so additions and removals change the document itself
 * rather than a copy.
 */
package de.brilaro.cewe.prints;

import de.brilaro.cewe.prints.model.Print;
import de.brilaro.cewe.prints.model.PrintAspectRatio;
import de.brilaro.cewe.prints.model.PrintCollection;
import de.brilaro.property.Properties;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import std.datasource.abstractions.dao.Id;

/**
 * Changes the prints of a prints document.
 */
public class PrintsEditor {
	private final PrintCollection mCollection;

	public PrintsEditor(PrintCollection collection) {
		mCollection = collection;
	}

	/**
	 * Adds a print of the photo.
	 */
	public Print addPrint(Id resource, String articleId, int quantity, PrintAspectRatio aspectRatio) {
		Print print = Properties.create(Print.class);
		// A random UUID makes each print distinct, even when several prints share the same photo.
		print.id().set(UUID.randomUUID().toString());
		print.resource().set(resource);
		print.articleId().set(articleId);
		print.quantity().set(quantity);
		print.aspectRatio().set(aspectRatio);
		prints().add(print);
		return print;
	}

	/**
	 * Removes all prints of the photo.
	 */
	public void removePrints(Id resource) {
		Iterator<Print> it = prints().iterator();
		while (it.hasNext()) {
			// Comparing from the given resource means a print with a null resource never matches,
			// and it is kept.
			if (resource.equals(it.next().resource().get())) {
				it.remove();
			}
		}
	}

	/**
	 * The prints by their photo, in the order of the photos' first prints.
	 */
	public Map<Id, List<Print>> groupById() {
		Map<Id, List<Print>> map = new LinkedHashMap<>();
		for (Print print : prints()) {
			// Prints that share a resource fall into one list, and LinkedHashMap keeps groups in
			// first-seen order. Example: prints A1, B, A2 give {A: [A1, A2], B: [B]}.
			List<Print> l = map.get(print.resource().get());
			if (l == null) {
				l = new ArrayList<>();
				map.put(print.resource().get(), l);
			}
			l.add(print);
		}
		return map;
	}

	private List<Print> prints() {
		List<Print> prints = mCollection.prints().get();
		// This is the same swap as in getPrints, so the list returned here is the model's own.
		if (!(prints instanceof ArrayList)) {
			prints = new ArrayList<>(prints);
			mCollection.prints().set(prints);
		}
		return prints;
	}
}
