package io.sentry;

/** Stand-in for Sentry's static entry point, kept under its minified name: b gives the client. */
public final class U0_2 {

    private static final n1_2 CLIENT = new n1_2();

    private U0_2() {}

    public static n1_2 b() {
        return CLIENT;
    }
}
