package com.e1c.langtool.microsoft.internal;

import com.e1c.langtool.common.StringUtils;
import com.e1c.langtool.external.ExceededQuotaException;
import com.e1c.langtool.external.InvalidAccessKeyException;
import com.e1c.langtool.external.ServiceUnavailableException;
import com.e1c.langtool.external.TranslationServiceException;
import com.e1c.langtool.microsoft.CorePlugin;
import com.e1c.langtool.microsoft.ITokenProvider;
import com.e1c.langtool.microsoft.Messages;
import com.e1c.langtool.microsoft.MicrosoftServiceConstants;
import com.google.inject.Singleton;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.time.Duration;

import org.apache.http.client.utils.URIBuilder;

/**
 * This class issueToken for the access_token Bearer from
 * https://api.cognitive.microsoft.com/sts/v1.0/issueToken
 * 
 */
@Singleton
public final class MicrosoftTokenGenerator implements ITokenProvider {

    public static final String DEFAULT_TOKEN = "default"; //$NON-NLS-1$
    /**
     * Eight minutes is 480000 ms. Fetched tokens add it to the current time, but the placeholder
     * uses it as an absolute expiry long in the past, so the placeholder always counts as expired.
     */
    public static final long DEFAULT_TOKEN_TTL = Duration.ofMinutes(8).toMillis();

    private static final int CONNECTION_TIMEOUT = 5000;

    // EndPoint address that contains services to issue the access_token
    private static final String API_URL = "https://api.cognitive.microsoft.com/sts/v1.0/issueToken"; //$NON-NLS-1$

    // Name of the parameter with key for http query
    private static final String PARAM_KEY = "Ocp-Apim-Subscription-Key"; //$NON-NLS-1$

    private HttpClient client;
    private volatile Token token = new Token(DEFAULT_TOKEN, DEFAULT_TOKEN_TTL);

    /**
     * {@inheritDoc}
     */
    public String getActiveTokenText(String appKey) {

        Token token = getToken();
        long currentTime = System.currentTimeMillis();

        // Ignore refreshing token if it has been updated since last check
        // Normally only one updating should happen after overdue check
        if (token == null || token.getTTL() <= currentTime) {
            synchronized (this) {
                // Re-read under the lock so threads that waited reuse the token another thread
                // just fetched instead of requesting again.
                token = getToken();
                if (token == null || token.getTTL() <= currentTime) {
                    // Regenerate on first failed overdue occurance
                    generateTokenInternal(appKey);
                    token = getToken();
                }
            }
        }

        // If generation throws, the exception reaches the caller and the expired placeholder
        // stays, so the next call retries.
        return token.getText();
    }

    /**
     * {@inheritDoc}
     */
    public void generateToken(String appKey) {

        // Regenerates even when the current token has not expired.
        synchronized (this) {
            generateTokenInternal(appKey);
        }
    }

    /**
     * Returns HTTP client for service requests
     * 
     * @return initialized or new client
     */
    private HttpClient getClient() {

        // Only called from the synchronized generateTokenInternal, so the lazy creation is not
        // raced.
        if (client == null) {
            client = HttpClient.newBuilder().connectTimeout(Duration.ofMillis(CONNECTION_TIMEOUT))
                    .proxy(ProxySelector.getDefault()).build();
        }
        return client;
    }

    /**
     * Requests Microsoft Cognitive Service to generate an access token for the
     * given application key.
     * 
     * @param appKey
     *            key of application to generate access token for
     */
    private synchronized void generateTokenInternal(String appKey) {
        // Reset first, so a failed request leaves an expired placeholder instead of the previous
        // token.
        this.token = new Token(DEFAULT_TOKEN, DEFAULT_TOKEN_TTL);
        // Expiry counts from before the request, so a token requested at time T expires at T +
        // 480000 ms.
        long ttl = System.currentTimeMillis() + DEFAULT_TOKEN_TTL;

        URI uri = URI.create(API_URL);
        String authLocation = getAuthLocation();
        if (StringUtils.isNotEmpty(authLocation)) {
            URIBuilder uriBuilder = new URIBuilder();
            // A location "abc" gives host "abc.api.cognitive.microsoft.com" with the same scheme
            // and path.
            uriBuilder.setHost(authLocation + "." + uri.getHost()) //$NON-NLS-1$
                    .setScheme(uri.getScheme())
                    .setPath(uri.getPath());
            try {
                uri = uriBuilder.build();
            } catch (URISyntaxException e) {
                // On failure the unprefixed API_URL is used.
                CorePlugin.logError(e);
            }
        }

        HttpRequest request = HttpRequest.newBuilder(uri)
                .header("Transfer-Encoding", "chunked") //$NON-NLS-1$ //$NON-NLS-2$
                .header(PARAM_KEY, appKey)
                .POST(BodyPublishers.ofString("")) //$NON-NLS-1$
                .timeout(Duration.ofMillis(CONNECTION_TIMEOUT)).build();

        try {
            HttpResponse<String> response = getClient().send(request, BodyHandlers.ofString());

            // 401 means a bad key and 403 an exhausted quota; any other non-200 status is reported
            // with its code.
            if (response.statusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw new InvalidAccessKeyException(Messages.MicrosoftAccessKeyGenerator_401ExceptionMsg);
            } else if (response.statusCode() == HttpURLConnection.HTTP_FORBIDDEN) {
                throw new ExceededQuotaException(Messages.MicrosoftAccessKeyGenerator_403ExceptionMsg);
            } else if (response.statusCode() != HttpURLConnection.HTTP_OK) {
                throw new TranslationServiceException(
                        Messages.MicrosoftAccessKeyGenerator_UnknowExcMsg + "(" + response.statusCode() + ")"); //$NON-NLS-1$ //$NON-NLS-2$
            }

            // response body is the token text
            this.token = new Token(response.body(), ttl);

        } catch (IOException e) {
            throw new ServiceUnavailableException(e);
        } catch (IllegalArgumentException e) {
            throw new TranslationServiceException(e);
        } catch (InterruptedException e) {
            throw new TranslationServiceException(e);
        }
    }

    /**
     * Return the latest generated Token
     * 
     * @return Access Token
     */
    public Token getToken() {
        return token;
    }

    private String getAuthLocation() {
        // Trimmed so a blank preference counts as empty and the unprefixed endpoint is used.
        return CorePlugin.getDefault().getPreferenceStore().get(
                MicrosoftServiceConstants.PREF_AUTH_API_LOCATION,
                MicrosoftServiceConstants.DEFAUTL_AUTH_API_LOCATION).trim();
    }
}
