// Stand-in for the Azure REST services that the library calls, the voices list and the Translator,
// served over HTTPS on this machine; the hosts file in stubs/azure points their host names here.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AzureServer {
	/** Word lists per target language; unknown words are kept. */
	private static final Map<String, Map<String, String>> WORDS = Map.of(
			"de", Map.of("hello", "Hallo", "world", "Welt", "good", "gut", "morning", "Morgen"),
			"fr", Map.of("hello", "bonjour", "world", "monde", "good", "bon", "morning", "matin"));
	private static final Pattern TEXT = Pattern.compile("\"Text\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
	private static final Pattern WORD = Pattern.compile("\\p{L}+");

	public static void main(String[] args) throws Exception {
		start(443);
		System.out.println("Azure stand-in listening on port 443");
	}

	public static HttpsServer start(int port) throws Exception {
		char[] password = "changeit".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = AzureServer.class.getResourceAsStream("/keystore.p12")) {
			keyStore.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		byte[] voices;
		try (InputStream in = AzureServer.class.getResourceAsStream("/voices.json")) {
			voices = in.readAllBytes();
		}
		HttpsServer server = HttpsServer.create(new InetSocketAddress(port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/cognitiveservices/voices/list", exchange -> answer(exchange, voices));
		server.createContext("/translate", exchange -> answer(exchange, translate(exchange)));
		server.start();
		return server;
	}

	private static byte[] translate(HttpExchange exchange) throws IOException {
		// Only to is read from the query; from is ignored here, whereas the Translator service
		// translates from the given language.
		String language = exchange.getRequestURI().getQuery().replaceAll(".*\\bto=([^&]*).*", "$1");
		Map<String, String> words = WORDS.getOrDefault(language, Map.of());
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		StringJoiner answer = new StringJoiner(",", "[", "]");
		for (Matcher text = TEXT.matcher(body); text.find();) {
			// Each word is looked up lower-cased on its own, so "Good morning" becomes "bon
			// matin", unlike the Translator service, which translates the text as a whole.
			String translated = WORD.matcher(text.group(1)).replaceAll(
					word -> Matcher.quoteReplacement(words.getOrDefault(word.group().toLowerCase(), word.group())));
			answer.add("{\"translations\":[{\"text\":\"" + translated + "\",\"to\":\"" + language + "\"}]}");
		}
		return answer.toString().getBytes(StandardCharsets.UTF_8);
	}

	/** Answers 401 to a request without a subscription key. */
	private static void answer(HttpExchange exchange, byte[] body) throws IOException {
		String key = exchange.getRequestHeaders().getFirst("Ocp-Apim-Subscription-Key");
		if (key == null || key.isEmpty()) {
			exchange.sendResponseHeaders(401, -1);
		} else {
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
		}
		exchange.close();
	}
}
