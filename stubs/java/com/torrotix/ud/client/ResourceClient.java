package com.torrotix.ud.client;

import java.io.IOException;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Stand-in for the deployment server client's resources (records under resources/ of the stand-in
 * server's folder, see StandInServer).
 */
public class ResourceClient {

    private final StandInServer server;

    public ResourceClient(URI url, String clientUser, String clientPassword) {
        this.server = new StandInServer(url, clientUser, clientPassword);
    }

    /**
     * The version's artifacts that versions of the same component deployed after it on the
     * resource also changed, as [{"name": ...}]. The resource record's "inventory" lists the
     * version ids in the order they were deployed there, each version record's "artifacts" the
     * names it changed. The resource must be in the environment and the version in its inventory.
     */
    public JSONArray getOverlappingArtifacts(String resourceId, String environmentId, String componentId,
                                             String versionId) throws IOException, JSONException {
        JSONObject resource = server.readJson("resources/" + resourceId + ".json");
        if (!environmentId.equals(resource.getString("environment"))) {
            throw new IOException("404 Not Found: resource " + resourceId + " in environment " + environmentId);
        }
        JSONArray inventory = resource.getJSONArray("inventory");
        Set<String> laterArtifacts = new HashSet<>();
        boolean deployed = false;
        for (int i = 0; i < inventory.length(); i++) {
            JSONObject version = server.readJson("versions/" + inventory.getString(i) + ".json");
            if (!componentId.equals(version.getString("component"))) {
                continue;
            }
            if (deployed) {
                JSONArray artifacts = version.getJSONArray("artifacts");
                for (int j = 0; j < artifacts.length(); j++) {
                    laterArtifacts.add(artifacts.getString(j));
                }
            }
            deployed |= versionId.equals(version.getString("id"));
        }
        if (!deployed) {
            throw new IOException("404 Not Found: version " + versionId + " of component " + componentId
                    + " on resource " + resourceId);
        }
        JSONArray overlapping = new JSONArray();
        JSONArray artifacts = server.readJson("versions/" + versionId + ".json").getJSONArray("artifacts");
        for (int i = 0; i < artifacts.length(); i++) {
            if (laterArtifacts.contains(artifacts.getString(i))) {
                overlapping.put(new JSONObject().put("name", artifacts.getString(i)));
            }
        }
        return overlapping;
    }
}
