package com.google.firebase.h;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The process-wide registrar of library versions; it holds none until something registers one.
 */
public class d_2 {
    private static final d_2 instance = new d_2();

    private final Set<f> versions = new HashSet<>();

    d_2() {
    }

    public static d_2 b() {
        return instance;
    }

    /** An unmodifiable copy of the registered versions. */
    Set<f> a() {
        synchronized (this.versions) {
            return Collections.unmodifiableSet(new HashSet<>(this.versions));
        }
    }
}
