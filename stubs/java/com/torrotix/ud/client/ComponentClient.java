package com.torrotix.ud.client;

import java.net.URI;

/**
 * Stand-in for the deployment server client's components (records under components/ of the stand-in
 * server's folder, see StandInServer).
 */
public class ComponentClient {

    private final StandInServer server;

    public ComponentClient(URI url, String clientUser, String clientPassword) {
        this.server = new StandInServer(url, clientUser, clientPassword);
    }
}
