/* Stand-in for the host API com.atlassian.upm.api.util.Option: a value that may be absent; iterating visits it once, if present. */
package com.atlassian.upm.api.util;

import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

public final class Option<T> implements Iterable<T> {
    private static final Option<?> NONE = new Option<>(null);

    private final T value;

    private Option(T value) {
        this.value = value;
    }

    public static <T> Option<T> some(T value) {
        if (value == null) {
            throw new IllegalArgumentException("some() needs a value");
        }
        return new Option<>(value);
    }

    @SuppressWarnings("unchecked")
    public static <T> Option<T> none() {
        return (Option<T>) NONE;
    }

    public boolean isDefined() {
        return value != null;
    }

    public T get() {
        if (value == null) {
            throw new NoSuchElementException("none");
        }
        return value;
    }

    public T getOrElse(T other) {
        return value != null ? value : other;
    }

    @Override
    public Iterator<T> iterator() {
        return value != null ? Collections.singleton(value).iterator() : Collections.emptyIterator();
    }
}
