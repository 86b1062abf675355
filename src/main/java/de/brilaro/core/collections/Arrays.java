package de.brilaro.core.collections;

import de.brilaro.core.lang.Objects;
import de.brilaro.core.lang.Predicate;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.TreeSet;

public class Arrays {
  private static final String HEXES = "0123456789ABCDEF";

  public static String implode(final char[] bytes, final String delim) {
    // The capacity assumes one char per element plus a delimiter after each, one delimiter more
    // than is appended.
    StringBuilder sb = new StringBuilder(bytes.length + bytes.length * delim.length());
    for (int i = 0; i < bytes.length; i++) {
      sb.append(bytes[i]);
      if (i < bytes.length - 1) {
        sb.append(delim);
      }
    }

    return sb.toString();
  }


  public static String implode(final int[] bytes, final String delim) {
    // The capacity assumes one char per number, so multi-digit values just make the builder grow.
    StringBuilder sb = new StringBuilder(bytes.length + bytes.length * delim.length());
    for (int i = 0; i < bytes.length; i++) {
      sb.append(bytes[i]);
      if (i < bytes.length - 1) {
        sb.append(delim);
      }
    }

    return sb.toString();
  }


  /**
   * <p>Copy the float array</p>
   *
   * @param src  source array to copy from
   * @param dest destination, must have the same size
   */
  public static void copyAll(float[] src, float[] dest) {
    if (src.length != dest.length) {
      throw new IllegalArgumentException("src and dst lengths must be equal");
    }

    System.arraycopy(src, 0, dest, 0, src.length);
  }

  /**
   * A negative length is rejected here because otherwise copyOfRange would throw
   * IllegalArgumentException for end < start.
   */
  public static byte[] copyOf(byte[] original, int newLength) {
    if (newLength < 0) {
      throw new NegativeArraySizeException();
    }
    return copyOfRange(original, 0, newLength);
  }


  public static byte[] copyOfRange(byte[] original, int start, int end) {
    // end may be past original.length, and the extra tail is zero-filled. For example, length 3
    // with range 1..5 gives 4 bytes, the last two zero.
    if (start > end) throw new IllegalArgumentException();
    int originalLength = original.length;
    if (start < 0 || start > originalLength) throw new ArrayIndexOutOfBoundsException();
    int resultLength = end - start;
    int copyLength = Math.min(resultLength, originalLength - start);
    byte[] result = new byte[resultLength];
    System.arraycopy(original, start, result, 0, copyLength);
    return result;
  }

  public static boolean contains(int[] array, int key) {
    final int len = array.length;
    for (int i = 0; i < len; ++i) {
      if (array[i] == key) {
        return true;
      }
    }
    return false;
  }


  /**
   * Checks whether the array contains the key. Two elements a and b are considered equal if
   * a==b OR yielding the {@link Object#equals(Object)} method.
   */
  public static boolean contains(Object[] array, Object key) {
    final int len = array.length;
    for (int i = 0; i < len; ++i) {
      // The identity check comes first so that a null key matches a null element without calling
      // equals.
      if ((array[i] == key) || (array[i] != null && array[i].equals(key))) {
        return true;
      }
    }
    return false;
  }


  public static boolean containsIgnoreCase(String[] array, String key) {
    for (String a : array) {
      if (a != null) {
        // Null elements are skipped. A null key never matches because equalsIgnoreCase returns
        // false for null.
        if (a.equalsIgnoreCase(key)) {
          return true;
        }
      }
    }
    return false;
  }


  @SafeVarargs
  public static <E> List<E> toList(E... a) {
    // A null array yields null rather than an empty list. Otherwise the result is a modifiable
    // ArrayList copy.
    if (a == null) {
      return null;
    } else {
      final ArrayList<E> ret = new ArrayList<E>(a.length);
      for (E e : a) {
        ret.add(e);
      }

      return ret;
    }
  }

  /**
   * <p>
   * USe {@link Collections} class instead, but to be compatible reroute this method. This method returns a
   * modifiable copy of the given array, same as {@link #toList(Object[])}.
   * </p>
   *
   * @param <E>  The component type.
   * @param data The data.
   * @deprecated Use {@link Collections} class instead
   */
  @Deprecated
  @SafeVarargs
  public static <E> List<E> asList(E... data) {
    return toList(data);
  }

  @SafeVarargs
  public static <T> List<T> asUnmodifiableList(T... elements) {
    if (elements == null) {
      return null;
    }

    // The list is backed by the caller's array: later writes to that array show through, but the
    // list itself rejects changes.
    return java.util.Collections.unmodifiableList(java.util.Arrays.asList(elements));
  }

  /**
   * <p>Shuffles the given array elements in place by swapping each element against another one.</p>
   *
   * <p>Simply speaking for each element i: <pre>swap(element[i],element[random(elements.length)])</pre></p>
   *
   * @param data the data to be shuffled
   */
  public static void shuffle(Object[] data) {
    Random rand = new Random();

    for (int i = 0; i < data.length; ++i) {
      // The swap target may be i itself, which leaves that element in place for this step.
      int newPos = rand.nextInt(data.length);
      Object tmp = data[i];
      data[i] = data[newPos];
      data[newPos] = tmp;
    }


  }


  public static String getHex(byte[] raw) {
    if (raw == null) {
      return null;
    }
    final StringBuilder hex = new StringBuilder(2 * raw.length);
    for (final byte b : raw) {
      // The byte is promoted to int, and the 0xF0 mask drops sign-extended bits. The high nibble
      // comes first, so 0x3F becomes "3F".
      hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F)));
    }
    return hex.toString();
  }

  public static int compareTo(byte[] a, byte[] b) {
    // Bytes compare unsigned, and the shorter array counts as zero-padded, so {1} equals {1, 0}
    // and 0x80 sorts above 0x7F.
    int maxlen = Math.max(a.length, b.length);
    for (int i = 0, max = maxlen; i < max; ++i) {
      int asignum = 0;
      if (i < a.length) {
        asignum = a[i] & 0xFF;
      }
      int bsignum = 0;
      if (i < b.length) {
        bsignum = b[i] & 0xFF;
      }
      if (asignum > bsignum) {
        return 1;
      }
      if (bsignum > asignum) {
        return -1;
      }
    }
    return 0;
  }

  /**
   * For plain Object support
   */
  public static <T> T[] joinSets(Comparator<T> cmp, T[] set1, T... set2) {
    // With nothing to add, set1 is returned as is, neither copied nor deduplicated.
    if (set2 == null || set2.length == 0) {
      return set1;
    }
    // Elements that cmp considers equal collapse and the output is sorted. The array type follows
    // set1's component type.
    TreeSet<T> set = new TreeSet<T>(cmp);
    set.addAll(toList(set1));
    set.addAll(toList(set2));
    return set.toArray((T[]) Array.newInstance(set1.getClass().getComponentType(), set.size()));
  }


  @SuppressWarnings({"rawtypes", "unchecked"})
  public static <T extends Comparable> T[] joinSets(T[] set1, T... set2) {
    // Uses natural ordering, so a null element makes compareTo throw.
    return Arrays.joinSets((a, b) -> a.compareTo(b), set1, set2);
  }


  public static interface ArrayListMutator<T> {
    public void mutate(ArrayList<T> l);
  }

  /**
   * <p>Easily mutate an array in a similar to somewhat functional way (imitate Clojure lists)</p>
   *
   * @param list array to be mutated
   * @param mut  mutator to do anything by given arraylist interface
   * @return newly instanciated array with the given elements.
   */
  public static <T> T[] cow(T[] list, ArrayListMutator<T> mut) {
    // Works on a copy: the input array is untouched, and the result keeps the input's runtime
    // component type.
    ArrayList<T> resList = new ArrayList<T>(toList(list));
    mut.mutate(resList);

    return resList.toArray(
        (T[]) Array.newInstance(list.getClass().getComponentType(), resList.size()));
  }


  /**
   * Returns the boxed type of the given primitive array.
   *
   * @param wrap the int array to be boxed
   * @return input null results null, an empty array an empty array
   */
  public static Integer[] toWrapperArray(int[] wrap) {
    if (wrap == null) {
      return null;
    }
    Integer[] res = new Integer[wrap.length];
    for (int i = 0; i < wrap.length; ++i) {
      res[i] = wrap[i];
    }
    return res;
  }


  /**
   * Checks <code>k</code> against the <code>bs</code> array if any item is equal to <code>k</code>.
   *
   * @param <V> arbitrary type of items to be checked against each other
   * @param k   the value
   * @param bs  the array of values
   * @return true if any value in bs is equal to k, otherwise false.
   */
  public static <V> boolean anyEquals(V k, Object... bs) {
    for (Object b : bs) {
      if (Objects.equals(k, b)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Simply return the first non null element or null.
   */
  public static <V> V firstNonNull(V... previewImages) {
    // An empty array returns null, while a null array makes the loop throw.
    for (V v : previewImages) {
      if (v != null) {
        return v;
      }
    }
    return null;
  }

  /**
   * Stops at the first match. An empty array yields false.
   */
  public static <T> boolean any(final T[] array, Predicate<T> pred) {
    for (T entry : array) {
      if (pred.apply(entry)) {
        return true;
      }
    }
    return false;

  }

  /**
   * Stops at the first failure. An empty array yields true.
   */
  public static <T> boolean all(final T[] array, Predicate<T> pred) {
    for (T entry : array) {
      if (!pred.apply(entry)) {
        return false;
      }
    }
    return true;
  }
}
