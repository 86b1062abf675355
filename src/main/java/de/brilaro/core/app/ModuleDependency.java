package de.brilaro.core.app;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * That a module needs the module of an id.
 */
public class ModuleDependency {
	private final String mId;

	public ModuleDependency(String id) {
		if (id == null) {
			throw new IllegalArgumentException("no module id");
		}
		mId = id;
	}

	public String getId() {
		return mId;
	}

	/**
	 * The given dependencies (may be null), then the further ones; a repeated id is kept once.
	 */
	public static ModuleDependency[] mergeVar(ModuleDependency[] deps, ModuleDependency... more) {
		Set<String> ids = new LinkedHashSet<>();
		List<ModuleDependency> all = new ArrayList<>();
		for (ModuleDependency[] list : new ModuleDependency[][]{deps, more}) {
			if (list == null) {
				continue;
			}
			for (ModuleDependency d : list) {
				if (d != null && ids.add(d.mId)) {
					all.add(d);
				}
			}
		}
		return all.toArray(new ModuleDependency[0]);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ModuleDependency && ((ModuleDependency) o).mId.equals(mId);
	}

	@Override
	public int hashCode() {
		return mId.hashCode();
	}

	@Override
	public String toString() {
		return "ModuleDependency(" + mId + ")";
	}
}
