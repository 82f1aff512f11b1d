/*
 * Builds absolute resource URLs by appending a relative path, with no separator added, to one
 * fixed host prefix.
 */
package com.zalledor.upmove.utilities;

public final class Resource {
    private static final String HOST_URL = "http://tracks.example/";

    public static final String urlForResource(String relativeUrl) {
        return HOST_URL.concat(relativeUrl);
    }

    private Resource() { }
}
