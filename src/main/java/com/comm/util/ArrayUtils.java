/*
 * Null-tolerant list helpers built around two callbacks: Processor maps one element to a value and
 * EqualeOP tests one. map and filter copy into fresh ArrayLists. each and the field-based join are
 * both built on map. The plain join reads its length through size, so a null list yields an empty
 * string. sort is the only helper that reorders the caller's own list.
 */
package com.comm.util;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * List helpers that take null lists as empty; map, filter and from return new lists the caller
 * may change.
 */
public class ArrayUtils {

    public interface Processor<S, D> {
        D process(S src);
    }

    public interface EqualeOP<T> {
        boolean test(T src);
    }

    public static <S, D> List<D> map(List<S> src, Processor<S, D> processor) {
        List<D> ret = new ArrayList<D>();
        if (src != null) {
            for (S s : src) {
                ret.add(processor.process(s));
            }
        }
        return ret;
    }

    public static <T> List<T> filter(List<T> src, EqualeOP<T> op) {
        List<T> ret = new ArrayList<T>();
        if (src != null) {
            for (T t : src) {
                if (op.test(t)) {
                    ret.add(t);
                }
            }
        }
        return ret;
    }

    /**
     * The mapped list is built and thrown away, so the processor runs only for its side effects
     * and its return value is ignored.
     */
    public static <T> void each(List<T> src, Processor<T, ?> processor) {
        map(src, processor);
    }

    public static <T> void sort(List<T> src, Comparator<? super T> comparator) {
        if (src != null) {
            Collections.sort(src, comparator);
        }
    }

    /**
     * A null result means either that no element matched or that a matching element was itself
     * null.
     */
    public static <T> T findFirst(List<T> src, EqualeOP<T> op) {
        if (src != null) {
            for (T t : src) {
                if (op.test(t)) {
                    return t;
                }
            }
        }
        return null;
    }

    /**
     * The index of the first element equal to item, or -1.
     */
    public static <T> int find(List<T> src, T item) {
        return src == null ? -1 : src.indexOf(item);
    }

    public static <T> List<T> from(T[] src) {
        List<T> ret = new ArrayList<T>();
        if (src != null) {
            Collections.addAll(ret, src);
        }
        return ret;
    }

    public static int size(Collection<?> src) {
        return src == null ? 0 : src.size();
    }

    public static boolean isEmpty(Collection<?> src) {
        return size(src) == 0;
    }

    public static String join(List<?> src, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < size(src); i++) {
            if (i > 0) {
                sb.append(separator);
            }
            // StringBuilder.append prints a null element as "null"; for example, [1, 2] joined
            // with ", " gives "1, 2".
            sb.append(src.get(i));
        }
        return sb.toString();
    }

    /**
     * Joins the value of the named field of each element, e.g. the ids of a list of records.
     */
    @SuppressWarnings("unchecked")
    public static String join(List<?> src, String separator, final String fieldName) {
        return join(map((List<Object>) src, new Processor<Object, Object>() {
            @Override
            public Object process(Object item) {
                // Walks up from the runtime class so that a private field declared in a superclass
                // is still found. For example, records whose id fields hold 3 and 7, joined with
                // ",", give "3,7".
                for (Class<?> c = item.getClass(); c != null; c = c.getSuperclass()) {
                    try {
                        Field field = c.getDeclaredField(fieldName);
                        field.setAccessible(true);
                        return field.get(item);
                    } catch (NoSuchFieldException e) {
                        // look in the superclass
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
                // Reached once the loop has passed Object without any class declaring the field.
                throw new IllegalArgumentException("no field " + fieldName);
            }
        }), separator);
    }
}
