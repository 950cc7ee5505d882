// Stand-in for the Android support library's ArraySet: a plain insertion-ordered Set.
package android.support.v4.util;

import java.util.LinkedHashSet;

/**
 * Insertion order; the library orders by hash.
 */
public class ArraySet<E> extends LinkedHashSet<E> {
}
