/*
 * Immutable pair of a hub URI and a service id string, both set once in the constructor and
 * returned unchanged by the getters.
 */
package com.jetbrains.upsource.idea.client;

import java.net.URI;

import org.jetbrains.annotations.NotNull;

public class HubData {

    @NotNull
    private final URI myHubUri;
    @NotNull
    private final String myUpsourceServiceId;

    public HubData(@NotNull URI hubUri, @NotNull String upsourceServiceId) {
        myHubUri = hubUri;
        myUpsourceServiceId = upsourceServiceId;
    }

    @NotNull
    public URI getHubUri() {
        return myHubUri;
    }

    @NotNull
    public String getUpsourceServiceId() {
        return myUpsourceServiceId;
    }
}
