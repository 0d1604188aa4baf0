package com.google.firebase.h;

/**
 * One library version that is published in the user agent.
 */
public abstract class f {
    /** The library's name. */
    public abstract String a();

    /** The library's version. */
    public abstract String b();
}
