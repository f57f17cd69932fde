/*
 * Runs the provider against a local HTTPS proxy that plays the token and translator services.
 * start launches that proxy on a daemon thread, points the JVM's proxy and trust store properties
 * at it, boots the OSGi framework that starts the plug-in and stores the app key. All tests share
 * the static provider, token provider and preferences, so resetSettings clears the region and
 * category preferences after each test while the key stays.
 */
package com.e1c.langtool.microsoft;

import static com.e1c.langtool.microsoft.MicrosoftServiceConstants.*;
import static org.junit.jupiter.api.Assertions.*;

import com.e1c.langtool.external.IExternalTranslationProvider;
import com.e1c.langtool.external.InvalidAccessKeyException;
import com.e1c.langtool.external.ServiceUnavailableException;
import com.e1c.langtool.external.TranslationServiceException;
import com.e1c.langtool.microsoft.internal.MicrosoftTokenGenerator;

import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.launch.Framework;

import stubs.LanguageToolHost;
import stubs.MicrosoftTranslatorStandIn;

@SuppressWarnings("nls")
class MicrosoftTranslatorProviderTest {

	private static final String KEY = "test-key";

	private static Framework framework;
	private static IExternalTranslationProvider provider;
	private static ITokenProvider tokens;
	private static IEclipsePreferences preferences;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 takes any free port, read back through getPort; the daemon thread keeps the
		// accept loop from holding the JVM open.
		MicrosoftTranslatorStandIn standIn = new MicrosoftTranslatorStandIn(0, KEY);
		Thread thread = new Thread(standIn);
		thread.setDaemon(true);
		thread.start();
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(standIn.getPort()));
		// These must be set before the first TLS connection, since the default SSL context reads
		// the trust store properties once, when it is created.
		System.setProperty("javax.net.ssl.trustStore", "stubs/translator.p12");
		System.setProperty("javax.net.ssl.trustStorePassword", MicrosoftTranslatorStandIn.PASSWORD);
		framework = LanguageToolHost.startFramework();
		provider = LanguageToolHost.createProvider();
		// CorePlugin.getDefault is null until the framework has started the plug-in, so this must
		// follow startFramework.
		tokens = CorePlugin.getDefault().getInjector().getInstance(ITokenProvider.class);
		preferences = CorePlugin.getDefault().getPreferenceStore();
		preferences.put(PREF_APP_KEY, KEY);
	}

	@AfterAll
	static void stop() throws Exception {
		framework.stop();
		framework.waitForStop(10_000);
	}

	@AfterEach
	void resetSettings() {
		preferences.remove(PREF_AUTH_API_LOCATION);
		preferences.remove(PREF_CATEGORY_ID);
	}

	@Test
	void pluginStartsAndCreatesProvider() {
		assertTrue(provider.isActive());
		assertNotNull(CorePlugin.getDefault().getBundle().getEntry(provider.getTranslationItemImageName()));
	}

	@Test
	void translatesOneText() {
		assertEquals(List.of("привет мир"), provider.translate("Hello world", "en", "ru"));
	}

	@Test
	void translatesSeveralTexts() {
		assertEquals(Map.of("Hello world", List.of("hallo welt"), "good day", List.of("gut tag")),
				provider.translate(List.of("Hello world", "good day"), "en", "de"));
	}

	@Test
	void listsLanguageCodesAndNames() {
		assertEquals(Set.of("de", "en", "ru"), provider.getLanguageCodes());
		assertEquals(Map.of("de", "немецкий", "en", "английский", "ru", "русский"), provider.getLanguages("ru"));
	}

	@Test
	void accessToken() {
		// A wrong key must be refused; after that, one translation must leave a real token that a
		// second translation reuses unchanged.
		assertThrows(InvalidAccessKeyException.class, () -> tokens.generateToken("wrong-key"));
		provider.translate("day", "en", "de");
		String token = tokens.getToken().getText();
		assertNotEquals(MicrosoftTokenGenerator.DEFAULT_TOKEN, token);
		provider.translate("day", "en", "ru");
		assertEquals(token, tokens.getToken().getText());
	}

	@Test
	void authApiLocation() {
		preferences.put(PREF_AUTH_API_LOCATION, "westeurope");
		tokens.generateToken(KEY);
		assertNotEquals(MicrosoftTokenGenerator.DEFAULT_TOKEN, tokens.getToken().getText());
		// A region outside the proxy's five gets a 502 reply to CONNECT, which is expected here as
		// ServiceUnavailableException.
		preferences.put(PREF_AUTH_API_LOCATION, "nowhere");
		assertThrows(ServiceUnavailableException.class, () -> tokens.generateToken(KEY));
	}

	@Test
	void categoryId() {
		preferences.put(PREF_CATEGORY_ID, "general");
		assertEquals(List.of("привет"), provider.translate("hello", "en", "ru"));
		// The local translator accepts only the category general and answers any other category
		// with error 400075.
		preferences.put(PREF_CATEGORY_ID, "other");
		assertThrows(TranslationServiceException.class, () -> provider.translate("hello", "en", "ru"));
	}

	@Test
	void waitsOnUserModelSymbolLimit() {
		preferences.put(PREF_CATEGORY_ID, "general");
		// 900 pairs give 1800 characters per request; the two calls take a second or more only if
		// the second waits for the next symbol period.
		String text = "a ".repeat(900);
		long start = System.currentTimeMillis();
		provider.translate(text, "en", "ru");
		provider.translate(text, "en", "ru");
		assertTrue(System.currentTimeMillis() - start >= 1_000);
	}

	@Test
	void errors() throws Exception {
		TranslationServiceException error = assertThrows(TranslationServiceException.class,
				() -> provider.translate("hello", "en", "xx"));
		assertEquals("Microsoft Translator rejected the request: 400036, The target language is not valid.",
				error.getMessage());
		// A null text must be rejected with IllegalArgumentException rather than a service error.
		assertThrows(IllegalArgumentException.class, () -> provider.translate((String) null, "en", "ru"));
		String port = System.getProperty("https.proxyPort");
		// Binding port 0 and closing the socket at once leaves a port with nothing listening, so
		// the proxy connection fails; finally restores the port for later tests.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		try {
			assertThrows(ServiceUnavailableException.class, () -> provider.getLanguageCodes());
		} finally {
			System.setProperty("https.proxyPort", port);
		}
	}

}
