/*
 * The shadowed createHttpClient calls osmdroid's real factory through a Robolectric reflector,
 * then sets ConnRoutePNames.DEFAULT_PROXY on the new client's parameters from the JVM's
 * http.proxyHost and http.proxyPort.
 */
package com.zalledor.upmove;

import static org.robolectric.util.reflector.Reflector.reflector;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnRoutePNames;
import org.osmdroid.http.HttpClientFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/**
 * osmdroid fetches map tiles with an Apache HttpClient from the factory the app installs, which ignores the JVM's
 * http.proxyHost: each client it makes, from the first tile on, is sent through that proxy (the stand-in server),
 * as the app's other HTTP is.
 */
@Implements(HttpClientFactory.class)
public class ShadowHttpClientFactory {
    @Implementation
    protected static HttpClient createHttpClient() {
        // @Direct makes this call reach the real method instead of this shadow, which would
        // otherwise call itself without end.
        HttpClient client = reflector(Factory.class).createHttpClient();
        client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
                new HttpHost(System.getProperty("http.proxyHost"), Integer.getInteger("http.proxyPort")));
        return client;
    }

    @ForType(HttpClientFactory.class)
    interface Factory {
        @Static
        @Direct
        HttpClient createHttpClient();
    }
}
