/*
 * Plays Microsoft's token service and Translator v3 behind an HTTPS proxy on the loopback address.
 * It tunnels CONNECT only to the translator host, the token host or a subdomain of it for one of
 * five regions, far fewer than the service has, and gives any other host a 502.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * Stand-in for Microsoft's token service and Translator v3, reached as an HTTPS proxy on 127.0.0.1.
 * It answers a CONNECT to the services' hosts, serves them over TLS with the key in stubs/translator.p12,
 * issues tokens for one subscription key and translates English, Russian and German word by word with
 * a small word table. Start: {@code MicrosoftTranslatorStandIn PORT KEY}.
 */
@SuppressWarnings("nls")
public class MicrosoftTranslatorStandIn implements Runnable {

	public static final String PASSWORD = "translator";

	private static final String TRANSLATOR = "api.cognitive.microsofttranslator.com";
	private static final String TOKENS = "api.cognitive.microsoft.com";
	private static final Set<String> REGIONS = Set.of("westeurope", "northeurope", "eastus", "westus", "southeastasia");
	private static final List<String> CODES = List.of("en", "ru", "de");
	/** Names of the languages in CODES' order: in English, in Russian, native. */
	private static final String[][] NAMES = { { "English", "английский", "English" },
			{ "Russian", "русский", "Русский" }, { "German", "немецкий", "Deutsch" } };
	/** Words in CODES' order. */
	private static final String[][] WORDS = { { "hello", "привет", "hallo" }, { "world", "мир", "welt" },
			{ "good", "хороший", "gut" }, { "day", "день", "tag" }, { "open", "открыть", "öffnen" },
			{ "file", "файл", "datei" }, { "save", "сохранить", "speichern" } };

	private final ServerSocket server;
	private final SSLSocketFactory tls;
	private final String key;
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();

	public MicrosoftTranslatorStandIn(int port, String key) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/translator.p12")) {
			keyStore.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, PASSWORD.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		this.tls = context.getSocketFactory();
		this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		this.key = key;
	}

	public static void main(String[] args) throws Exception {
		new MicrosoftTranslatorStandIn(Integer.parseInt(args[0]), args[1]).run();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	@Override
	public void run() {
		while (!server.isClosed()) {
			try {
				Socket socket = server.accept();
				new Thread(() -> serve(socket)).start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket socket) {
		try (socket) {
			String[] connect = readLine(socket.getInputStream()).split(" ");
			readHeaders(socket.getInputStream()); // the proxy request's headers are not needed
			String host = connect[1].substring(0, connect[1].lastIndexOf(':'));
			String region = host.endsWith('.' + TOKENS) ? host.substring(0, host.length() - TOKENS.length() - 1) : null;
			if (!"CONNECT".equals(connect[0])
					|| !(host.equals(TRANSLATOR) || host.equals(TOKENS) || REGIONS.contains(region))) {
				socket.getOutputStream().write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
						.getBytes(StandardCharsets.US_ASCII));
				System.out.println(connect[0] + ' ' + connect[1] + " 502");
				return;
			}
			socket.getOutputStream().write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			try (Socket secure = tls.createSocket(socket, null, false)) {
				handle(secure, host);
			}
		} catch (IOException | RuntimeException e) {
			System.out.println("connection failed: " + e);
		}
	}

	private void handle(Socket socket, String host) throws IOException {
		InputStream in = socket.getInputStream();
		String[] request = readLine(in).split(" ");
		Map<String, String> headers = readHeaders(in);
		String body = new String(in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0"))),
				StandardCharsets.UTF_8);
		String[] target = request[1].split("\\?", 2);
		Map<String, String> query = new HashMap<>();
		for (String param : target.length > 1 ? target[1].split("&") : new String[0]) {
			String[] pair = param.split("=", 2);
			query.put(pair[0], URLDecoder.decode(pair.length > 1 ? pair[1] : "", StandardCharsets.UTF_8));
		}
		Object[] answer; // status and body
		if (!host.equals(TRANSLATOR) && "/sts/v1.0/issueToken".equals(target[0])) {
			answer = issueToken(headers.get("ocp-apim-subscription-key"));
		} else if (host.equals(TRANSLATOR) && "/translate".equals(target[0])) {
			answer = translate(headers.get("authorization"), query, body);
		} else if (host.equals(TRANSLATOR) && "/languages".equals(target[0])) {
			answer = new Object[] { 200, languages(headers.getOrDefault("accept-language", "en")) };
		} else {
			answer = error(404, 404000, "The requested resource was not found.");
		}
		byte[] bytes = answer[1].toString().getBytes(StandardCharsets.UTF_8);
		OutputStream out = socket.getOutputStream();
		out.write(("HTTP/1.1 " + answer[0] + " Stand-in\r\nContent-Type: application/json; charset=UTF-8\r\nContent-Length: "
				+ bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		out.write(bytes);
		out.flush();
		System.out.println(request[0] + ' ' + host + ' ' + request[1] + ' ' + answer[0]);
	}

	private Object[] issueToken(String subscriptionKey) {
		if (!key.equals(subscriptionKey)) {
			return error(401, 401000, "Access denied due to invalid subscription key.");
		}
		// The token is a random UUID that is kept for good, unlike the service's issueToken, which
		// returns a JWT that expires after ten minutes.
		String token = UUID.randomUUID().toString();
		tokens.add(token);
		return new Object[] { 200, token };
	}

	private Object[] translate(String authorization, Map<String, String> query, String body) {
		// Only a Bearer token is accepted and api-version is not checked, unlike Translator v3,
		// which also takes the subscription key header and rejects requests without api-version.
		if (authorization == null || !tokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
			return error(401, 401000, "The request is not authorized because credentials are missing or invalid.");
		}
		int from = CODES.indexOf(query.get("from"));
		int to = CODES.indexOf(query.get("to"));
		if (from < 0) {
			return error(400, 400035, "The source language is not valid.");
		}
		if (to < 0) {
			return error(400, 400036, "The target language is not valid.");
		}
		if (query.containsKey("category") && !"general".equals(query.get("category"))) {
			return error(400, 400075, "The language pair and category combination is not valid.");
		}
		JsonArray result = new JsonArray();
		for (JsonElement item : JsonParser.parseString(body).getAsJsonArray()) {
			StringBuilder text = new StringBuilder();
			// Each text is translated word by word from a seven-row table, split on single spaces,
			// and unknown words are left as they are, unlike the service, which translates whole
			// texts.
			for (String word : item.getAsJsonObject().get("Text").getAsString().split(" ")) {
				String translated = word;
				for (String[] row : WORDS) {
					if (row[from].equalsIgnoreCase(word)) {
						translated = row[to];
					}
				}
				text.append(text.length() > 0 ? " " : "").append(translated);
			}
			JsonObject translation = new JsonObject();
			translation.addProperty("text", text.toString());
			translation.addProperty("to", CODES.get(to));
			JsonArray translations = new JsonArray();
			translations.add(translation);
			JsonObject entry = new JsonObject();
			entry.add("translations", translations);
			result.add(entry);
		}
		return new Object[] { 200, result };
	}

	private static JsonObject languages(String acceptLanguage) {
		int column = acceptLanguage.startsWith("ru") ? 1 : 0;
		JsonObject translation = new JsonObject();
		for (int i = 0; i < CODES.size(); i++) {
			JsonObject language = new JsonObject();
			language.addProperty("name", NAMES[i][column]);
			language.addProperty("nativeName", NAMES[i][2]);
			language.addProperty("dir", "ltr");
			translation.add(CODES.get(i), language);
		}
		JsonObject result = new JsonObject();
		result.add("translation", translation);
		return result;
	}

	private static Object[] error(int status, int code, String message) {
		JsonObject error = new JsonObject();
		error.addProperty("code", code);
		error.addProperty("message", message);
		JsonObject result = new JsonObject();
		result.add("error", error);
		return new Object[] { status, result };
	}

	private static Map<String, String> readHeaders(InputStream in) throws IOException {
		Map<String, String> headers = new HashMap<>();
		for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
			int colon = line.indexOf(':');
			headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
		}
		return headers;
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b = in.read(); b != '\n'; b = in.read()) {
			if (b < 0) {
				throw new IOException("connection closed");
			}
			line.write(b);
		}
		return line.toString(StandardCharsets.UTF_8).trim();
	}

}
