/*
 * Sends server snapshots to a backend over HTTP and fetches pending plugin actions from it; both
 * requests carry a bearer token and an instance id header. All constructors lead to the
 * six-argument one, which fixes both target URIs once from a base URL and two endpoint paths, each
 * with a default. postSnapshot and getActions do not propagate network, HTTP-status or parse
 * failures: they log and return, and getActions yields an empty list. Two per-endpoint flags
 * shared by these methods keep repeated connection failures and a missing token from flooding the
 * log, and a recovery after a logged failure is announced once.
 */
package garsator.components;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.logging.Logger;

import garsator.data.PluginAction;
import garsator.data.PluginActionJson;
import garsator.data.ServerSnapshot;
import garsator.data.SnapshotJson;

public final class SnapshotHttpClient {

    private final URI snapshotUri;
    private final URI actionsUri;
    private final String token;
    private final String instanceId;
    private final Logger logger;
    private final HttpClient client;
    /**
     * Each flag is set once an unreachable-backend warning has been logged for that endpoint and
     * is cleared by any HTTP response, so an outage logs one warning and then one restored
     * message. A blank token sets both flags.
     */
    private boolean snapshotConnectionFailureReported;
    private boolean actionsConnectionFailureReported;

    public SnapshotHttpClient(String baseUrl, String endpoint, Logger logger) {
        this(baseUrl, endpoint, "/api/plugin/actions", "", logger);
    }

    public SnapshotHttpClient(String baseUrl, String endpoint, String actionsEndpoint, Logger logger) {
        this(baseUrl, endpoint, actionsEndpoint, "", logger);
    }

    public SnapshotHttpClient(String baseUrl, String endpoint, String actionsEndpoint, String token, Logger logger) {
        this(baseUrl, endpoint, actionsEndpoint, token, "", logger);
    }

    public SnapshotHttpClient(String baseUrl, String endpoint, String actionsEndpoint, String token, String instanceId, Logger logger) {
        String normalizedBaseUrl = normalizeBaseUrl(baseUrl);
        this.snapshotUri = URI.create(normalizedBaseUrl + normalizeEndpoint(endpoint, "/api/plugin/snapshot"));
        this.actionsUri = URI.create(normalizedBaseUrl + normalizeEndpoint(actionsEndpoint, "/api/plugin/actions"));
        this.token = token == null ? "" : token.trim();
        this.instanceId = instanceId == null ? "" : instanceId.trim();
        this.logger = logger;
        // Connection attempts time out after 3 seconds; each request also sets its own 5 second
        // timeout.
        this.client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(3))
                .build();
    }

    public void postSnapshot(ServerSnapshot snapshot) {
        // With a blank token, no request is sent at all.
        if (token.isBlank()) {
            reportMissingTokenOnce("Snapshot POST");
            return;
        }

        String payload = SnapshotJson.toJson(snapshot);
        try {
            HttpRequest request = HttpRequest.newBuilder(snapshotUri)
                    .timeout(Duration.ofSeconds(5))
                    .header("Content-Type", "application/json")
                    .header("Authorization", authorizationHeader())
                    .header("X-DataerMC-Instance-Id", instanceId)
                    .POST(HttpRequest.BodyPublishers.ofString(payload))
                    .build();
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            int statusCode = response.statusCode();
            // Any non-2xx answer still shows the backend is reachable, so the failure flag is
            // cleared and a later outage will be reported again. A 409 adds a token-binding
            // explanation before the generic line.
            if (statusCode < 200 || statusCode >= 300) {
                if (statusCode == 409) {
                    logger.warning("Snapshot POST rejected because api.token is already bound to another Minecraft server. Open the DataerMC dashboard and reset this token binding before using it here.");
                }
                logger.warning("Snapshot POST failed with HTTP " + statusCode + ": " + response.body());
                snapshotConnectionFailureReported = false;
                return;
            }

            reportConnectionRestored("Snapshot POST", snapshotUri, snapshotConnectionFailureReported);
            snapshotConnectionFailureReported = false;
        } catch (IOException exception) {
            snapshotConnectionFailureReported = reportConnectionFailureOnce(
                    "Snapshot POST",
                    snapshotUri,
                    snapshotConnectionFailureReported,
                    exception
            );
        } catch (InterruptedException exception) {
            // Restores the interrupt status so the calling thread can still see it.
            Thread.currentThread().interrupt();
            logger.warning("Snapshot POST interrupted. DataerMC will retry later.");
        } catch (IllegalArgumentException exception) {
            logger.severe("Invalid snapshot API URL: " + snapshotUri + ". Please check api.base-url and api.snapshot-endpoint in config.yml.");
        }
    }

    public List<PluginAction> getActions() {
        if (token.isBlank()) {
            reportMissingTokenOnce("Actions GET");
            return List.of();
        }

        try {
            HttpRequest request = HttpRequest.newBuilder(actionsUri)
                    .timeout(Duration.ofSeconds(5))
                    .header("Authorization", authorizationHeader())
                    .header("X-DataerMC-Instance-Id", instanceId)
                    .GET()
                    .build();
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            int statusCode = response.statusCode();
            if (statusCode < 200 || statusCode >= 300) {
                if (statusCode == 409) {
                    logger.warning("Actions GET rejected because api.token is already bound to another Minecraft server. Open the DataerMC dashboard and reset this token binding before using it here.");
                }
                logger.warning("Actions GET failed with HTTP " + statusCode + ": " + response.body());
                actionsConnectionFailureReported = false;
                return List.of();
            }

            reportConnectionRestored("Actions GET", actionsUri, actionsConnectionFailureReported);
            actionsConnectionFailureReported = false;
            // Parsing happens after the flag reset, so a reachable backend that returns a bad body
            // still counts as restored.
            return PluginActionJson.fromJson(response.body());
        } catch (IOException exception) {
            actionsConnectionFailureReported = reportConnectionFailureOnce(
                    "Actions GET",
                    actionsUri,
                    actionsConnectionFailureReported,
                    exception
            );
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            logger.warning("Actions GET interrupted. DataerMC will retry later.");
        } catch (IllegalArgumentException exception) {
            // fromJson signals bad JSON with IllegalArgumentException; a bad URI when the request is
            // built lands here as well.
            logger.warning("Actions GET returned invalid JSON from " + actionsUri + ". Please check the backend /api/plugin/actions response.");
        }
        return List.of();
    }

    /**
     * Returns the new flag value for the caller to store. It is always true, and the method logs
     * only when the flag was false.
     */
    private boolean reportConnectionFailureOnce(String action, URI uri, boolean alreadyReported, IOException exception) {
        if (alreadyReported) {
            return true;
        }

        logger.warning(action + " cannot reach backend at " + uri
                + ". Check api.base-url, backend status, firewall, and network connection. DataerMC will keep retrying quietly."
                + " Cause: " + readableCause(exception));
        return true;
    }

    /**
     * Logs only on the first call, because it sets both flags and, with a blank token, no response
     * is ever received to clear them. It is synchronized so concurrent callers cannot both pass
     * the check and log.
     */
    private synchronized void reportMissingTokenOnce(String action) {
        if (snapshotConnectionFailureReported && actionsConnectionFailureReported) {
            return;
        }

        logger.warning(action + " skipped because api.token is empty. Create a server in the DataerMC dashboard, copy the plugin token, paste it into plugins/DataerMC/config.yml, then restart the server.");
        snapshotConnectionFailureReported = true;
        actionsConnectionFailureReported = true;
    }

    private void reportConnectionRestored(String action, URI uri, boolean hadFailure) {
        if (hadFailure) {
            logger.info(action + " backend connection restored: " + uri);
        }
    }

    /**
     * Falls back to the exception's class name when the exception has no usable message.
     */
    private String readableCause(IOException exception) {
        String message = exception.getMessage();
        if (message == null || message.isBlank()) {
            return exception.getClass().getSimpleName();
        }
        return message;
    }

    /**
     * Accepts the token with or without the "Bearer " prefix, so "abc" and "Bearer abc" both send
     * "Bearer abc".
     */
    private String authorizationHeader() {
        return token.startsWith("Bearer ") ? token : "Bearer " + token;
    }

    private static String normalizeBaseUrl(String baseUrl) {
        String value = baseUrl == null || baseUrl.isBlank() ? "http://localhost:8080" : baseUrl.trim();
        while (value.endsWith("/")) {
            value = value.substring(0, value.length() - 1);
        }
        return value;
    }

    /**
     * A blank value uses the given default, and a missing leading slash is added, so "api/x"
     * becomes "/api/x".
     */
    private static String normalizeEndpoint(String endpoint, String defaultEndpoint) {
        String value = endpoint == null || endpoint.isBlank() ? defaultEndpoint : endpoint.trim();
        return value.startsWith("/") ? value : "/" + value;
    }
}
