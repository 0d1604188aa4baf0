package com.google.firebase.h;

/**
 * Publishes the user agent: every registered library version as "name/version", space separated.
 */
public interface h {
    String a();
}
