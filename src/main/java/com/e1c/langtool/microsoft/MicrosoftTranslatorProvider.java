/*
 * Calls a remote translation HTTP API to translate texts and list supported languages. Each
 * translate call builds a JSON POST carrying a bearer token from the injected token provider,
 * waits on one of two character-rate limiters, sends through the shared HttpClient, turns non-200
 * statuses into exceptions in handleError, and parses the body with Gson. Language lookups are GET
 * requests without a token. The app key and category id are read from the plugin preference store
 * on every request, so preference changes apply to the next call.
 */
package com.e1c.langtool.microsoft;

import com.e1c.langtool.common.StringUtils;
import com.e1c.langtool.external.ExternalApiAccessLimit;
import com.e1c.langtool.external.IExternalTranslationProvider;
import com.e1c.langtool.external.ServiceUnavailableException;
import com.e1c.langtool.external.TranslationServiceException;
import com.e1c.langtool.microsoft.entity.ErrorResponse;
import com.e1c.langtool.microsoft.entity.SupportedLanguages;
import com.e1c.langtool.microsoft.entity.TranslationRequest;
import com.e1c.langtool.microsoft.entity.TranslationsResponse;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.inject.Inject;

import java.io.IOException;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpClient.Version;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpRequest.Builder;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.http.HttpHeaders;
import org.apache.http.client.utils.URIBuilder;

public class MicrosoftTranslatorProvider implements IExternalTranslationProvider {

	public final static String PROVIDER_ID = "com.e1c.langtool.microsoft.microsoftTranslatorProvider"; //$NON-NLS-1$

	private static final String APPLICATION_JSON = "application/json; charset=UTF-8"; //$NON-NLS-1$
	private static final String API_URL = "https://api.cognitive.microsofttranslator.com"; //$NON-NLS-1$
	private static final String API_VERSION = "3.0"; //$NON-NLS-1$

	public static final String GET_LANGUAGES_METHOD = "languages"; //$NON-NLS-1$
	private static final String GET_TRANSLATIONS_METHOD = "translate"; //$NON-NLS-1$
	private static final String PARAM_API_VERSION = "api-version"; //$NON-NLS-1$
	private static final String PARAM_CATEGORY = "category"; //$NON-NLS-1$
	private static final String PARAM_SCOPE = "scope"; //$NON-NLS-1$
	private static final String PARAM_SCOPE_VALUE = "translation"; //$NON-NLS-1$
	public static final String PARAM_FROM = "from"; //$NON-NLS-1$
	public static final String PARAM_TO = "to"; //$NON-NLS-1$
	public static final String TOKEN_PREFIX = "Bearer"; //$NON-NLS-1$

	/**
	 * Milliseconds, used as the connect timeout in createClient; REQUEST_TIMEOUT bounds each whole
	 * request.
	 */
	private static final int CONNECTION_TIMEOUT = 5_000;
	private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(3);

	private static final int ACCESS_API_PER_SECOND = 0;
	private static final int SYMBOLS_PER_MINUTE = 33_300;
	private static final int SYMBOLS_PER_SECOND = 1_800;

	protected final HttpClient client;

	private final Gson gson;
	private final ExternalApiAccessLimit limits;
	private final ExternalApiAccessLimit userModelLimits;
	private ITokenProvider tokenProvider;

	@Inject
	public MicrosoftTranslatorProvider(ITokenProvider tokenProvider) {
		this.tokenProvider = tokenProvider;
		this.client = createClient();
		this.gson = new Gson();
		// Used when no category id is set: up to 33,300 characters per one-minute window.
		this.limits = new ExternalApiAccessLimit(Duration.ofSeconds(1), ACCESS_API_PER_SECOND, Duration.ofMinutes(1), SYMBOLS_PER_MINUTE);
		// Used when a category id is set: up to 1,800 characters per one-second window.
		this.userModelLimits = new ExternalApiAccessLimit(Duration.ofSeconds(1), ACCESS_API_PER_SECOND, Duration.ofSeconds(1), SYMBOLS_PER_SECOND);
	}

	@Override
	public String getTranslationItemImageName() {
		return "icons/obj16/microsoft.png"; //$NON-NLS-1$
	}

	@Override
	public List<String> translate(String text, String sourceLocale, String targetLocale) {
		if (text == null) {
			throw new IllegalArgumentException("The given text to translate is null"); //$NON-NLS-1$
		}
		HttpRequest request = createTranslateRequest(Arrays.asList(text), sourceLocale, targetLocale);
		String category = getCategoryId();
		if (StringUtils.isNotEmpty(category)) { // user model is used
			// Charges the text's length in Java chars against the limiter before sending, so
			// "Hello" counts 5; the call may block until the window allows it.
			userModelLimits.checkOrWaitSymbolLimits(text.length());
		} else {
			limits.checkOrWaitSymbolLimits(text.length());
		}
		HttpResponse<String> response = safeExec(request);
		handleError(response);
		// The body is a JSON array with one entry per input text; since exactly one text was sent,
		// only the first entry is read, and a null or empty array yields an empty list.
		TranslationsResponse[] entity = this.gson.fromJson(response.body(), TranslationsResponse[].class);
		if (entity != null && entity.length > 0) {
			return entity[0].getTranslations()
					.stream().map(TranslationsResponse.TranslationResult::getText)
					.collect(Collectors.toList());
		}
		return Collections.emptyList();
	}

	@Override
	public Map<String, List<String>> translate(List<String> texts, String sourceLocale, String targetLocale) {
		// Any null element rejects the whole batch before a request is built; a null list itself
		// fails in stream() with a NullPointerException.
		if (texts.stream().anyMatch(Objects::isNull)) {
			throw new IllegalArgumentException("The given text to translate is null"); //$NON-NLS-1$
		}
		HttpRequest request = createTranslateRequest(texts, sourceLocale, targetLocale);
		// The whole batch is charged once by its total length, e.g. ["ab", "cde"] counts 5.
		int total = texts.stream().collect(Collectors.summingInt(String::length));
		String category = getCategoryId();
		if (StringUtils.isNotEmpty(category)) { // user model is used
			userModelLimits.checkOrWaitSymbolLimits(total);
		} else {
			limits.checkOrWaitSymbolLimits(total);
		}
		HttpResponse<String> response = safeExec(request);
		handleError(response);
		TranslationsResponse[] entity = this.gson.fromJson(response.body(), TranslationsResponse[].class);
		// Results are matched to inputs by position, relying on createTranslateRequest keeping
		// input order. Keys are the source texts, so a duplicate text keeps only its last result;
		// texts beyond the returned entries map to empty lists.
		Map<String, List<String>> res = new HashMap<>();
		for (int i = 0; i < texts.size(); i++) {
			String sourceText = texts.get(i);
			if (i < entity.length) {
				TranslationsResponse item = entity[i];
				List<String> translations = item.getTranslations()
						.stream().map(TranslationsResponse.TranslationResult::getText)
						.collect(Collectors.toList());
				res.put(sourceText, translations);
			} else {
				res.put(sourceText, Collections.emptyList());
			}
		}
		return res;
	}

	@Override
	public Set<String> getLanguageCodes() {
		// Passing null leaves out the Accept-Language header.
		HttpRequest request = createGettingLanguagesRequest(null);
		HttpResponse<String> response = safeExec(request);
		handleError(response);
		SupportedLanguages languages = this.gson.fromJson(response.body(), SupportedLanguages.class);
		// The TreeSet returns the codes sorted alphabetically.
		return new TreeSet<>(languages.getTranslation().keySet());
	}

	@Override
	public Map<String, String> getLanguages(String targetLocale) {
		HttpRequest request = createGettingLanguagesRequest(targetLocale);
		HttpResponse<String> response = safeExec(request);
		handleError(response);
		SupportedLanguages languages = this.gson.fromJson(response.body(), SupportedLanguages.class);
		// Maps each language code to the name the response gives for it, sorted by code.
		return new TreeMap<>(languages.getTranslation()
				.entrySet()
				.stream()
				.collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue().getName())));
	}

	/**
	 * Reports the provider as usable without checking the key or the network.
	 */
	@Override
	public boolean isActive() {
		return true;
	}

	/**
	 * Wraps each text in its own TranslationRequest, so the JSON array sent has one object per
	 * text in input order. The token is fetched here, on every request, from the provider for the
	 * current app key.
	 */
	protected HttpRequest createTranslateRequest(List<String> texts, String sourceLocale, String targetLocale) {
		List<TranslationRequest> request = new ArrayList<>();
		for (String text : texts) {
			TranslationRequest item = new TranslationRequest();
			item.setText(text);
			request.add(item);
		}
		String appKey = getAppKey();
		String tokenText = this.tokenProvider.getActiveTokenText(appKey);
		// Joins with one space, giving a header value of the form "Bearer <token>".
		String auth = String.join(" ", TOKEN_PREFIX, tokenText); //$NON-NLS-1$
		String requestBody = this.gson.toJson(request);
		Builder builder = HttpRequest.newBuilder()
				.header(HttpHeaders.CONTENT_TYPE, APPLICATION_JSON)
				.header(HttpHeaders.AUTHORIZATION, auth)
				.timeout(REQUEST_TIMEOUT)
				.version(Version.HTTP_1_1)
				.POST(BodyPublishers.ofString(requestBody));
		// Only the scheme and host of API_URL are kept; the path becomes the method name, and the
		// API version and the from and to locales, e.g. en and de, are added as query parameters.
		URIBuilder uriBuilder = new URIBuilder();
		URI uri = URI.create(API_URL);
		uriBuilder
				.setHost(uri.getHost())
				.setScheme(uri.getScheme())
				.setPath(GET_TRANSLATIONS_METHOD)
				.addParameter(PARAM_API_VERSION, API_VERSION)
				.addParameter(PARAM_FROM, sourceLocale)
				.addParameter(PARAM_TO, targetLocale);
		String category = getCategoryId();
		// Added under the same condition that makes translate use userModelLimits, so the limiter
		// choice and the request agree.
		if (StringUtils.isNotEmpty(category)) {
			uriBuilder.addParameter(PARAM_CATEGORY, category);
		}
		try {
			builder.uri(uriBuilder.build());
		} catch (URISyntaxException e) {
			CorePlugin.logError(e);
		}
		return builder.build();
	}

	protected HttpRequest createGettingLanguagesRequest(String targetLocale) {
		URIBuilder uriBuilder = new URIBuilder();
		URI uri = URI.create(API_URL);
		uriBuilder
				.setHost(uri.getHost())
				.setScheme(uri.getScheme())
				.setPath(GET_LANGUAGES_METHOD)
				.addParameter(PARAM_API_VERSION, API_VERSION)
				.addParameter(PARAM_SCOPE, PARAM_SCOPE_VALUE);
		// If building fails, the error is logged and uri still holds the bare API_URL parsed
		// above.
		try {
			uri = uriBuilder.build();
		} catch (URISyntaxException e) {
			CorePlugin.logError(e);
		}
		Builder builder = HttpRequest.newBuilder()
				.uri(uri)
				.header(HttpHeaders.CONTENT_TYPE, APPLICATION_JSON)
				.timeout(REQUEST_TIMEOUT)
				.version(Version.HTTP_1_1)
				.GET();
		// Sent only for a non-empty locale.
		if (StringUtils.isNotEmpty(targetLocale)) {
			builder.header(HttpHeaders.ACCEPT_LANGUAGE, targetLocale);
		}
		return builder.build();
	}

	/**
	 * Called once from the constructor; subclasses can override it to supply a different client.
	 * It uses a 5,000 ms connect timeout and the JVM's default proxy selector.
	 */
	protected HttpClient createClient() {
		return HttpClient.newBuilder()
				.connectTimeout(Duration.ofMillis(CONNECTION_TIMEOUT))
				.proxy(ProxySelector.getDefault())
				.build();
	}

	/**
	 * When the preference is unset, falls back to the default taken from system properties.
	 */
	private String getAppKey() {
		return CorePlugin.getDefault().getPreferenceStore().get(MicrosoftServiceConstants.PREF_APP_KEY, MicrosoftServiceConstants.DEFAUTL_APP_KEY);
	}

	private String getCategoryId() {
		return CorePlugin.getDefault().getPreferenceStore().get(MicrosoftServiceConstants.PREF_CATEGORY_ID, MicrosoftServiceConstants.DEFAUTL_CATEGORY_ID);
	}

	/**
	 * Sends synchronously and reads the body as a String. I/O failures become
	 * ServiceUnavailableException; an IllegalArgumentException or an interruption becomes
	 * TranslationServiceException.
	 */
	private HttpResponse<String> safeExec(HttpRequest request) {
		try {
			return this.client.send(request, BodyHandlers.ofString());
		} catch (IOException e) {
			throw new ServiceUnavailableException(e);
		} catch (IllegalArgumentException e) {
			throw new TranslationServiceException(e);
		} catch (InterruptedException e) {
			throw new TranslationServiceException(e);
		}
	}

	/**
	 * Returns normally only for status 200; every other status throws. The raw body is the detail
	 * text unless it parses as an ErrorResponse with a non-empty message, in which case the detail
	 * becomes "code, message", e.g. code 400 and message "bad" give "400, bad". Bodies that are
	 * not valid JSON keep the raw text.
	 */
	private void handleError(HttpResponse<String> response) {
		String message = response.body();
		if (response.statusCode() != 200) {
			try {
				ErrorResponse errorResponse = this.gson.fromJson(message, ErrorResponse.class);
				if (errorResponse != null && errorResponse.getError() != null) {
					if (StringUtils.isNotEmpty(errorResponse.getError().getMessage())) {
						message = String.join(", ", String.valueOf(errorResponse.getError().getCode()), errorResponse.getError().getMessage()); //$NON-NLS-1$
					}
				}
			} catch (JsonSyntaxException e) {
				// body is not a JSON error, keep the raw message
			}
		}
		switch (response.statusCode()) {
		case 200:
			return;
		case 400: // bad request
			// The detail text is appended directly after the localized prefix.
			throw new TranslationServiceException(Messages.MicrosoftTranslatorProvider_400ErrorMsg + message);
		case 401: // authentication failure
			throw new TranslationServiceException(Messages.MicrosoftTranslatorProvider_401ErrorMsg + message);
		case 500: // server error
			throw new TranslationServiceException(Messages.MicrosoftTranslatorProvider_500ErrorMsg + message);
		case 503: // service unavailable
			// Status 503 is the only status mapped to ServiceUnavailableException, the same type
			// safeExec throws on I/O failure.
			throw new ServiceUnavailableException(Messages.MicrosoftTranslatorProvider_503ErrorMsg + message);
		default: // other errors
			throw new TranslationServiceException(Messages.MicrosoftTranslatorProvider_UnknownErrorMsg + message);
		}
	}

}
