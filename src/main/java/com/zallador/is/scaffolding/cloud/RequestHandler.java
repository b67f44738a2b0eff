package com.zallador.is.scaffolding.cloud;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.wm.data.IData;
import com.wm.util.coder.IDataJSONCoder;
import com.zallador.is.scaffolding.manifest.ManifestData;
import com.zallador.is.scaffolding.manifest.ManifestProcessorLogger;
import com.zallador.is.scaffolding.resources.ManifestProcessingMsgBundle;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The edge server's requests to the cloud instance, JSON over HTTP: the registration with the
 * pairing token (POST /agents/register, answering accessToken, refreshToken and agentID), the
 * agent's manifest (GET /agents/{agentID}/manifest, answering manifestName and manifest) and the
 * projects' repositories (GET /projects/repositories, answering repositories: name, url,
 * username, password), the last two with the access token as bearer.
 */
public final class RequestHandler {

    private RequestHandler() {
    }

    /** Registers this edge server with the pairing token; answers its tokens and agent id. */
    public static IData registerEdgeServer(String cloudUrl, String token) throws CloudException {
        try {
            return new IDataJSONCoder().decode(new ByteArrayInputStream(request(cloudUrl + "/agents/register", null,
                    new ObjectMapper().writeValueAsBytes(Map.of("token", token)))));
        } catch (IOException e) {
            throw new CloudException(ManifestProcessorLogger.getMessage(ManifestProcessingMsgBundle.PAIRING_FAILED,
                    new Object[] {cloudUrl, token, e.getMessage()}), e);
        }
    }

    /** The agent's manifest; null (logged) when the answer holds none. */
    @SuppressWarnings("unchecked")
    public static ManifestData getAgentManifest(String cloudUrl, String accessToken, String refreshToken, String agentID) throws CloudException {
        Map<String, Object> reply;
        try {
            reply = new ObjectMapper().readValue(request(cloudUrl + "/agents/" + agentID + "/manifest", accessToken, null), Map.class);
        } catch (IOException e) {
            ManifestProcessorLogger.logError(ManifestProcessingMsgBundle.CANNOT_REQUEST_MANIFEST, new Object[] {cloudUrl});
            throw new CloudException(ManifestProcessorLogger.getMessage(ManifestProcessingMsgBundle.CANNOT_REQUEST_MANIFEST,
                    new Object[] {cloudUrl}), e);
        }
        Object manifest = reply.get("manifest");
        if (!(manifest instanceof Map)) {
            ManifestProcessorLogger.logError(ManifestProcessingMsgBundle.NO_MANIFEST_IN_REPLY, new Object[] {cloudUrl});
            return null;
        }
        String name = (String) reply.get("manifestName");
        if (name == null) {
            ManifestProcessorLogger.logError(ManifestProcessingMsgBundle.NO_MANIFEST_NAME_NO_AGENT_NAME_IN_REPLY);
            return null;
        }
        try {
            return new ManifestData(name, new ObjectMapper().writeValueAsString(manifest), (Map<String, Object>) manifest);
        } catch (IOException e) {
            throw new CloudException(e.getMessage(), e);
        }
    }

    /** The repositories of the projects registered for this edge server. */
    public static IData getProjectsList(String cloudUrl, String accessToken) throws CloudException {
        try {
            return new IDataJSONCoder().decode(new ByteArrayInputStream(request(cloudUrl + "/projects/repositories", accessToken, null)));
        } catch (IOException e) {
            throw new CloudException(ManifestProcessorLogger.getMessage(ManifestProcessingMsgBundle.PROJECT_REPO_LIST_NOT_RETURNED,
                    new Object[] {cloudUrl, e.getMessage()}), e);
        }
    }

    /** GET (or POST when there is a body) the URL; answers the body of a 2xx answer. */
    private static byte[] request(String url, String bearer, byte[] body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty("Accept", "application/json");
        if (bearer != null) {
            c.setRequestProperty("Authorization", "Bearer " + bearer);
        }
        if (body != null) {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream os = c.getOutputStream()) {
                os.write(body);
            }
        }
        int code = c.getResponseCode();
        if (code / 100 != 2) {
            throw new IOException(code + " " + c.getResponseMessage());
        }
        try (InputStream is = c.getInputStream()) {
            return is.readAllBytes();
        }
    }
}
