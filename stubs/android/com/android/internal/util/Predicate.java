// Stand-in for the platform's hidden Predicate, which ACRA 4.9 calls and SDK 35 no longer ships.
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
