package io.sentry;

/** Stand-in for Sentry's scope callback, kept under its minified name: e runs with a scope. */
public interface P0_2 {

    void e(O_2 scope);
}
