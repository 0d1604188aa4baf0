package com.google.firebase.h;

import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

public class c_2 implements h {
    private final String a;
    private final d_2 b;

    /**
     * The set part is joined once here; only the d_2 part is recomputed on each call to a().
     */
    c_2(Set<f> set, d_2 storage) {
        this.a = a(set);
        this.b = storage;
    }

    /**
     * Declares h as a component that needs the set of all f and is created by the b_2 factory.
     */
    public static com.google.firebase.components.Component<h> b() {
        com.google.firebase.components.Component.Builder<h> componentBuilder = com.google.firebase.components.Component.builder(h.class);
        componentBuilder.add(Dependency.setOf(f.class));
        componentBuilder.factory(b_2.a());
        return componentBuilder.build();
    }

    @Override
    public String a() {
        // With nothing in storage the fixed part is returned alone, so no trailing space is added.
        if (this.b.a().isEmpty()) {
            return this.a;
        }
        return this.a + " " + a(this.b.a());
    }

    /**
     * Joins entries as "a/b" separated by single spaces, e.g. two items give "x/1 y/2"; an empty
     * set gives "".
     */
    private static String a(Set<f> set) {
        StringBuilder builder = new StringBuilder();
        Iterator<f> iterator = set.iterator();
        while (iterator.hasNext()) {
            f item = iterator.next();
            builder.append(item.a());
            builder.append('/');
            builder.append(item.b());
            // The space goes only between items, never after the last one.
            if (iterator.hasNext()) {
                builder.append(' ');
            }
        }
        return builder.toString();
    }
}
