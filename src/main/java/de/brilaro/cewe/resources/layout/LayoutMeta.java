package de.brilaro.cewe.resources.layout;

import de.brilaro.cewe.resources.LayoutProvider;
import de.brilaro.cewe.xtci.model.InnerElementString;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nullable;

/**
 * Represents the meta information of a certain Layout. This class also covers some algorithms to compute these informations from a template.
 * Furthermore it can read/write such meta information file.
 *
 */
public class LayoutMeta {

	String   layout_id;
	String   layout_collection;
	String[][] meta;                    //the index corresponds to the FilterEnums's id

	public LayoutMeta(String layout_id) {
		this(layout_id, null);
	}

	public LayoutMeta(String layout_id, String layout_collection) {
		this.layout_id = layout_id;
		this.layout_collection = layout_collection;
		// Every slot starts as an empty array, so getMetas and hasMeta never see a null slot.
		meta = new String[FilterEnum.enumCount()][];
		for (int i = 0; i < meta.length; i++) {
			meta[i] = new String[0];
		}
	}


	@Nullable
	public String getLayoutCollection() {
		return layout_collection;
	}

	public void setLayoutCollection(String layout_collection) {
		this.layout_collection = layout_collection;
	}

	/**
	 * returns Strings for the given FilterEnum, empty array if nothing set
	 */
	public String[] getMetas(FilterEnum fe) {
		return meta[fe.getId()];
	}

	/**
	 * Metadata a layout may have
	 */
	public void setMeta(FilterEnum fe, String[] meta) {
		// The array is stored as given, not copied.
		this.meta[fe.getId()] = meta;
	}

	public void setMeta(FilterEnum fe, String meta) {
		setMeta(fe, new String[]{meta});
	}

	public void setMeta(FilterEnum fe, int meta) {
		setMeta(fe, formatInteger(meta));
	}

	/**
	 * Sets either "true" or "false" as value
	 */
	public void setMeta(FilterEnum fe, boolean flag) {
		setMeta(fe, flag ? "true" : "false");
	}

	/**
	 * Represents integers as 8 digit hex values, see also parseInteger
	 */
	public static String formatInteger(int value) {
		// Zero-padded to 8 hex digits so that case-insensitive string comparison orders values
		// like numbers, as hasMetaBetween and range filters rely on; e.g. 10 gives "0000000a" and
		// 9 gives "00000009". This holds only for non-negative values, since negatives give "ff…"
		// strings that sort after all positives.
		return String.format("%08x", value);
	}

	/**
	 * Parses integers in the hex representation produced by formatInteger
	 */
	public static int parseInteger(String s) {
		return Integer.parseInt(s, 16);
	}

	/**
	 * returns true if this layout matches the given FilterEnum and the metadata is "true"
	 */
	public boolean hasMeta(FilterEnum fe) {
		for (int i = 0; i < meta[fe.getId()].length; i++) {
			if ("true".equalsIgnoreCase(meta[fe.getId()][i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * returns true if this layout matches the given FilterEnum and the metadata is eq. the given string (ignoring case)
	 */
	public boolean hasMeta(FilterEnum fe, String metadata) {
		for (int i = 0; i < meta[fe.getId()].length; i++) {
			// metadata must be non-null; comparison ignores case.
			if (metadata.equalsIgnoreCase(meta[fe.getId()][i])) {
				return true;
			}
		}
		return false;
	}

	public String getLayoutId() {
		return layout_id;
	}

	/**
	 * Compares a LayoutMeta according to the sum of all image and textareas.
	 * Lower number of areas comes first, both count equal => lower number of image areas comes first.
	 */
	public static Comparator<LayoutMeta> compareByAreaCount() {
		return new Comparator<LayoutMeta>() {

			@Override
			public int compare(LayoutMeta lhs, LayoutMeta rhs) {
				//first compare by area count
				int an1 = Integer.parseInt(lhs.getMetas(FilterEnum.ImageAreas)[0], 16);
				int at1 = Integer.parseInt(lhs.getMetas(FilterEnum.TextAreas)[0], 16);

				int an2 = Integer.parseInt(rhs.getMetas(FilterEnum.ImageAreas)[0], 16);
				int at2 = Integer.parseInt(rhs.getMetas(FilterEnum.TextAreas)[0], 16);

				int r = at1 + an1 - (at2 + an2);

				if (r < 0) {
					return -1;
				}
				if (r > 0) {
					return 1;
				}

				//then compare by image area count
				if (an1 > an2) {
					return 1;
				}
				if (an1 < an2) {
					return -1;
				}

				return 0;
			}
		};
	}


	/**
	 * Returns true if there is any metadata for fe greater or equal than min and lower or equal than max.
	 */
	boolean hasMetaBetween(FilterEnum fe, String min, String max) {
		for (int i = 0; i < meta[fe.getId()].length; i++) {
			String s = meta[fe.getId()][i];
			if (min.compareToIgnoreCase(s) <= 0 && max.compareToIgnoreCase(s) >= 0) {
				return true;
			}

		}
		return false;
	}


	//<editor-fold desc="filter operators">

	public interface UnaryPredicate {

		/**
		 * Returns true, if this meta given data applys to the filter in question
		 */
		public boolean appliesTo(LayoutMeta meta);
	}

	/**
	 * Keeps all metas the predicate applies to, producing a new array
	 */
	public static LayoutMeta[] filterByPredicate(LayoutMeta[] metas, UnaryPredicate predicate) {
		// Keeps the input order; an empty input gives an empty array.
		LayoutMeta[] t = new LayoutMeta[metas.length];
		int j = 0;
		for (LayoutMeta meta : metas) {
			if (predicate.appliesTo(meta)) {
				t[j] = meta;
				j++;
			}
		}
		return Arrays.copyOfRange(t, 0, j, LayoutMeta[].class);
	}

	/**
	 * Converts the filter information to boolean operations, encapsulated in
	 * the resulting UnaryPredicate.
	 */
	public static UnaryPredicate compileFilters(List<LayoutProvider.Filter> filters) {
		if (filters == null || filters.size() == 0) {
			return new UnaryPredicate() {

				@Override
				public boolean appliesTo(LayoutMeta meta) {
					return true;
				}
			};
		}

		final String[][] values = new String[filters.size()][];
		final int[] types = new int[filters.size()];
		final String[][] ranges = new String[filters.size()][];
		final int filterCount = filters.size();

		// The predicate captures values, types and ranges by reference and reads them only when
		// called, so filling them in the loop below, before returning, is enough.
		UnaryPredicate p = new UnaryPredicate() {
			@Override
			public boolean appliesTo(LayoutMeta meta) {
				//each filter is "and'd" with each other
				for (int i = 0; i < filterCount; i++) {
					String[] metas = meta.meta[types[i]];

					//if any filter returns false, than we are false immediately
					boolean f = false;
					String[] filterRanges = ranges[i];

					if (filterRanges == null) {
						String[] orValues = values[i];
						//single corresponding must hit
						for (int k = 0; k < orValues.length; k++) {
							String s = orValues[k];
							for (int j = 0; j < metas.length && !f; j++) {
								f |= s.equalsIgnoreCase(metas[j]);
							}
							if (f) {
								break;
							}
						}
					} else {
						//single corresponding must in boundaries
						for (int j = 0; j < metas.length && !f; j++) {
							f |= filterRanges[0].compareToIgnoreCase(metas[j]) <= 0 && filterRanges[1].compareToIgnoreCase(metas[j]) >= 0;
						}
					}

					if (!f) {
						return false;
					}
				}
				//no one returned false => true
				return true;
			}
		};

		//iterate though all filters we have to apply
		for (int i = 0; i < filters.size(); i++) {
			LayoutProvider.Filter filter = filters.get(i);
			types[i] = filter.getType().getId();

			if (filter instanceof LayoutProvider.FilterOR) {
				LayoutProvider.FilterOR filterOr = (LayoutProvider.FilterOR) filter;
				values[i] = convertValue(filter.getType(), filterOr.getValues());
			} else if (filter instanceof LayoutProvider.FilterBetween) {
				LayoutProvider.FilterBetween fh = (LayoutProvider.FilterBetween) filter;
				// Bounds are hex-formatted like the stored area counts so the string comparisons
				// in the predicate order them numerically.
				ranges[i] = new String[]{formatInteger(fh.getMin()), formatInteger(fh.getMax())};
			} else {
				values[i] = convertValue(filter.getType(), new String[]{filter.getValue()});
			}
		}

		return p;
	}

	/**
	 * Converts the value into the same string representation as the stuff from templates otherwise the string consumption will fail.
	 */
	private static String[] convertValue(FilterEnum en, String inputValues[]) {
		switch (en) {
			case ImageAreas:
			case TextAreas:
				String[] r = new String[inputValues.length];
				for (int i = 0; i < r.length; i++) {
					// Decimal input strings become 8-digit hex to match stored counts; non-decimal
					// input throws NumberFormatException.
					r[i] = formatInteger(Integer.parseInt(inputValues[i]));
				}
				return r;
			default:
				return inputValues;
		}
	}

	private static String[] elements2Strings(List<InnerElementString> elements) {
		if (elements == null) {
			// A missing list yields an empty array, keeping meta slots non-null.
			return new String[0];
		}
		String[] r = new String[elements.size()];
		for (int i = 0; i < r.length; i++) {
			r[i] = elements.get(i).getValue();
		}
		return r;
	}

	//</editor-fold>

	//<editor-fold desc="file io">

	public static class File {

		public static void store(DataOutputStream out, LayoutMeta[] metas) throws IOException {
			//generate string dict
			ArrayList<String> stringDict = new ArrayList<>(16384);

			int m = metas.length;
			for (int i = 0; i < m; i++) {
				String[][] r = metas[i].meta;
				for (String[] targ : r) {
					for (String metadata : targ) {
						stringDict_add(stringDict, metadata);
					}
				}
			}

			//generate value-id dict
			ArrayList<int[]> valDict = new ArrayList<>();

			// Keyed by input index, so the TreeMap writes layouts in their input order.
			Map<Integer, int[]> resolved = new TreeMap<>();

			// Ids are taken only after every string is added, because each insertion shifts the
			// positions of later strings.
			for (int i = 0; i < metas.length; i++) {
				LayoutMeta m2 = metas[i];
				int[] r = new int[FilterEnum.enumCount()];
				for (int j = 0; j < r.length; j++) {
					int[] idx = stringDict_get(stringDict, m2.meta[j]);
					r[j] = valuesDict_get(valDict, idx);
				}
				resolved.put(i, r);
			}

			//serialize
			//- string dict
			out.writeInt(stringDict.size());
			for (String s : stringDict) {
				out.writeUTF(s);
			}
			//- valuedict
			out.writeInt(valDict.size());
			for (int[] a : valDict) {
				// The length is written as a short, which caps each metadata array at 32767
				// entries.
				out.writeShort(a.length);
				for (int b : a) {
					out.writeInt(b);
				}
			}

			//- layouts
			out.writeInt(resolved.size());
			for (Map.Entry<Integer, int[]> aa : resolved.entrySet()) {
				out.writeUTF(metas[aa.getKey()].layout_id);
				for (int b : aa.getValue()) {
					out.writeInt(b);
				}
			}

		}


		public static LayoutMeta[] load(DataInputStream in) throws IOException {
			//read string dict
			int z = in.readInt();

			String[] stringDict = new String[z];
			for (int i = 0; i < stringDict.length; i++) {
				stringDict[i] = in.readUTF();
			}

			//read value dict
			z = in.readInt();
			String[][] valDict = new String[z][];
			for (int i = 0; i < valDict.length; i++) {
				int y = in.readShort();

				valDict[i] = new String[y];

				for (int j = 0; j < y; j++) {
					int v = in.readInt();
					valDict[i][j] = stringDict[v];
				}

			}

			z = in.readInt();

			LayoutMeta[] result = new LayoutMeta[z];
			for (int i = 0; i < result.length; i++) {
				String id = in.readUTF();
				LayoutMeta m = new LayoutMeta(id);
				// Reads exactly enumCount ids per layout, so the stream must have been written
				// with the same FilterEnum set. The layout collection is not stored and loads as
				// null.
				for (int j = 0; j < FilterEnum.enumCount(); j++) {
					int q = in.readInt();
					// Layouts with equal metadata for a filter receive the same array instance, so
					// its contents must not be changed in place.
					m.meta[j] = valDict[q];
				}

				result[i] = m;
			}
			return result;
		}


		static void stringDict_add(ArrayList<String> dict, String string) {
			int x = Collections.binarySearch(dict, string);
			if (x >= 0) {
				return;
			}
			//hint: otherwise we will have correct insertion index
			int z = x + 1;

			// binarySearch returns -(insertionPoint)-1 for a missing key, so -(x+1) is the
			// insertion point; e.g. x = -3 inserts at index 2. This keeps dict sorted and free of
			// duplicates.
			dict.add(-z, string);
		}

		static int stringDict_get(ArrayList<String> dict, String str) {
			return Collections.binarySearch(dict, str);
		}

		static int[] stringDict_get(ArrayList<String> dict, String[] str) {
			int[] r = new int[str.length];
			for (int i = 0; i < str.length; i++) {
				r[i] = stringDict_get(dict, str[i]);
				if (r[i] < 0) {
					throw new RuntimeException("String was not added to dict: " + str[i]);
				}
			}
			// Sorting lets sets holding the same strings in any order share one value-dict entry,
			// but load then returns them in dictionary order, not their original order.
			Arrays.sort(r);
			return r;
		}

		static int valuesDict_get(ArrayList<int[]> dict, int[] values) {
			for (int i = 0; i < dict.size(); i++) {
				if (Arrays.equals(dict.get(i), values)) {
					return i;
				}
			}
			int k = dict.size();
			dict.add(values);
			return k;
		}

	}

	//</editor-fold>

	//<editor-fold desc="meta analyze">

	/**
	 * Uses the orientations of the template filter if present, otherwise derives the orientation
	 * from the layout's aspect ratio.
	 */
	protected static String[] guessOrientations(Template t) {
		Filter tf = t.getFilter();
		if (tf != null && tf.getOrientations() != null && tf.getOrientations().size() > 0) {
			return elements2Strings(tf.getOrientations());
		}

		Layout layout = t.getLayout();
		// Width/height minus 1, with margin 0.2: 1300x1000 gives 0.3 (landscape), 1200x1000 gives
		// 0.2 (quadratic), 700x1000 gives -0.3 (portrait).
		float r = layout.getWidth().intValue() * 1f / layout.getHeight().intValue() - 1f;
		if (r < -sQuadraticLayoutMargin) {
			return new String[]{"portrait"};
		}
		if (r > sQuadraticLayoutMargin) {
			return new String[]{"landscape"};
		}
		return new String[]{"quadratic"};
	}

	/**
	 * Uses the page types of the template filter if present, otherwise all page types.
	 */
	protected static String[] guessPageTypes(Template t) {
		Filter tf = t.getFilter();
		if (tf != null && tf.getPageTypes() != null && tf.getPageTypes().size() > 0) {
			return elements2Strings(tf.getPageTypes());
		}
		return new String[]{"fullcover", "normalpage"};

	}

	protected static final float sQuadraticLayoutMargin = 0.2f;

	public LayoutMeta(Template t) {
		this(t.getId());

		Filter tf = t.getFilter();
		if (tf != null) {
			setMeta(FilterEnum.Theme, elements2Strings(
							tf.getThemes()));

			setMeta(FilterEnum.Type, elements2Strings(tf.getTypes()));


			if (tf.getOrientations() != null && tf.getOrientations().size() > 0) {
				setMeta(FilterEnum.Orientation, elements2Strings(tf.getOrientations()));
			}

			setMeta(FilterEnum.Subcategory, elements2Strings(tf.getSubCategories()));

			setMeta(FilterEnum.Product, elements2Strings(tf.getProducts()));


			setMeta(FilterEnum.IntendedAlignment, elements2Strings(tf.getIntendedAlignments()));


			setMeta(FilterEnum.Style, elements2Strings(tf.getStyles()));

			setMeta(FilterEnum.Ratio, elements2Strings(tf.getRatios()));
		}

		List<Area> imageAreas = t.getLayout().getImageAreas();
		setMeta(FilterEnum.ImageAreas, imageAreas != null ? imageAreas.size() : 0);
		List<Area> cliparts = t.getLayout().getClipartAreas();
		setMeta(FilterEnum.HasClipartAreas, cliparts != null && cliparts.size() > 0);

		//work with textareas and free textareas
		List<Area> textAreas = t.getLayout().getTextAreas();
		List<Area> freeTextAreas = t.getLayout().getFreeTextAreas();
		// Free text areas count as text areas too.
		int zx = textAreas != null ? textAreas.size() : 0;
		zx += freeTextAreas != null ? freeTextAreas.size() : 0;
		setMeta(FilterEnum.TextAreas, zx);

		//we do not have this data in our templates
		setMeta(FilterEnum.ArticleCategory, new String[]{});

		// PageType falls back to both page types when the template filter lists none.
		setMeta(FilterEnum.PageType, guessPageTypes(t));

		//guessing orientation
		setMeta(FilterEnum.Orientation, guessOrientations(t));

	}

	//</editor-fold>


}
