/*
 * Runs the text-to-speech and translation services against the local AzureServer, started once for
 * the class, and the stub Speech SDK. The credentials come from a mutable map, so a test refuses a
 * service by blanking its key. The shared TextToSpeechService is opened before and closed after
 * each test. speak gathers the audio that reaches the handler as UTF-8 text of the form "voice:
 * text" and records each onError. Tests check voice grouping and caching, audio order, refused
 * keys, translation before speech, and that close ends the HTTP client's threads.
 */
package renbenor.com.mendix.cognitiveservices.azure;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.mendix.cognitiveservices.contracts.security.ICredentialsService;
import com.mendix.cognitiveservices.contracts.texttospeech.Audio;
import com.mendix.cognitiveservices.contracts.texttospeech.IAudioHandler;
import com.mendix.cognitiveservices.contracts.texttospeech.Voice;
import com.mendix.cognitiveservices.contracts.translation.TranslationRequest;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import renbenor.com.mendix.cognitiveservices.azure.texttospeech.TextToSpeechService;
import renbenor.com.mendix.cognitiveservices.azure.translation.TranslationService;
import stubs.AzureServer;

/** The services as the host creates them, against the Azure stand-ins of stubs/azure. */
public class AzureServicesTest {
	private static HttpsServer server;
	/**
	 * A mutable copy, since tests blank keys. An empty key makes AzureServer answer 401 and makes
	 * the stub synthesizer cancel.
	 */
	private final Map<String, String> keys = new HashMap<>(Map.of("TextToSpeechService", "key", "TranslationService", "key"));
	/**
	 * Region is always "westeurope" and every other setting, such as SubscriptionKey, gives that
	 * service's key from the map, read at the time of the call.
	 */
	private final ICredentialsService credentials = serviceName -> CompletableFuture.completedFuture(
			setting -> setting.equals("Region") ? "westeurope" : keys.get(serviceName));
	/**
	 * JUnit makes a new test object for each test method, so each test gets its own service and
	 * error list.
	 */
	private final TextToSpeechService service = new TextToSpeechService(credentials);
	private final List<Exception> errors = new ArrayList<>();

	@BeforeClass
	public static void startServer() throws Exception {
		server = AzureServer.start(443);
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Before
	public void open() {
		service.open();
	}

	@After
	public void close() {
		service.close();
	}

	/** Speaks through the service and gives the audio that reached the handler. */
	private String speak(String text, String languageCode, String voiceId, String translateFrom) {
		var audio = new ByteArrayOutputStream();
		service.synthesizeSpeech(text, languageCode, voiceId, "24000", translateFrom, new IAudioHandler() {
			@Override
			public void onSynthesize(Audio synthesized, boolean last) {
				for (ByteBuffer buffer : synthesized.buffers) {
					audio.write(buffer.array(), buffer.position(), buffer.remaining());
				}
			}

			@Override
			public void onError(com.mendix.cognitiveservices.contracts.texttospeech.Exception error) {
				errors.add(error);
			}
		});
		// Read right after synthesizeSpeech returns, so these tests expect the handler to have run
		// by then.
		return audio.toString(StandardCharsets.UTF_8);
	}

	@Test
	public void closeLeavesNoClientThreads() throws Exception {
		// Speaking with translation from en-US first makes the client start its threads before
		// they are checked.
		assertEquals("de-DE-KatjaNeural: Hallo", speak("Hello", "de-DE", "de-DE-KatjaNeural", "en-US"));
		// close runs here and again in the @After method, so a second close must not throw.
		close();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Only non-daemon OkHttp threads can keep the JVM alive; each gets up to 5 seconds to
			// finish.
			if (thread.getName().startsWith("OkHttp") && !thread.isDaemon()) {
				thread.join(5000);
				assertFalse(thread.getName(), thread.isAlive());
			}
		}
	}

	@Test
	public void voicesAreGroupedPerLocaleAndCached() {
		List<Voice> voices = service.textToSpeechVoices();
		assertEquals(2, voices.size());
		// The order of the two locales is not assumed, so the English entry is found by its code.
		Voice english = voices.get(voices.get(0).languageCode.equals("en-US") ? 0 : 1);
		assertEquals("English (United States)", english.languageName);
		assertArrayEquals(new String[] {"en-US-JennyNeural", "en-US-GuyNeural"}, english.voiceIds);
		assertArrayEquals(new String[] {"Jenny", "Guy"}, english.voiceNames);
		assertArrayEquals(new String[] {"24000", "16000"}, english.sampleRates);
		// With the key blanked, a new request would be refused, so getting the same list instance
		// back shows it came from the cache.
		keys.put("TextToSpeechService", "");
		assertSame(voices, service.textToSpeechVoices());
	}

	@Test
	public void refusedKeyFailsTheVoices() {
		keys.put("TextToSpeechService", "");
		assertThrows(com.mendix.cognitiveservices.contracts.texttospeech.Exception.class, service::textToSpeechVoices);
	}

	@Test
	public void speaksAllAudioInOrder() {
		// 49 characters repeated 100 times give 4900, so the audio must arrive whole and in order
		// however it is split into buffers.
		String text = "one two three four five six seven eight nine ten ".repeat(100);
		assertEquals("en-US-GuyNeural: " + text, speak(text, "en-US", "en-US-GuyNeural", null));
		assertTrue(errors.isEmpty());
	}

	@Test
	public void refusedKeyReachesOnError() {
		keys.put("TextToSpeechService", "");
		// A refused key must give no audio and exactly one onError call, not an exception.
		assertEquals("", speak("Hello", "en-US", "en-US-GuyNeural", null));
		assertEquals(1, errors.size());
	}

	@Test
	public void translatesUnlessSameLanguageOrRefused() {
		assertEquals("de-DE-KatjaNeural: Hallo Welt", speak("Hello world", "de-DE", "de-DE-KatjaNeural", "en-US"));
		// Source and target language are the same here, so the text is spoken untranslated.
		assertEquals("de-DE-KatjaNeural: Hello world", speak("Hello world", "de-DE", "de-DE-KatjaNeural", "de-DE"));
		keys.put("TranslationService", "");
		// A refused translation key falls back to speaking the original text instead of failing
		// the speech.
		assertEquals("de-DE-KatjaNeural: Hello world", speak("Hello world", "de-DE", "de-DE-KatjaNeural", "en-US"));
	}

	@Test
	public void translateTextCompletesOrFails() throws Exception {
		TranslationService translation = new TranslationService(credentials);
		translation.open();
		assertEquals("bon matin", translation.translateText(new TranslationRequest("Good morning", "en", "fr")).get().text);
		keys.put("TranslationService", "");
		var refused = translation.translateText(new TranslationRequest("Good morning", "en", "fr"));
		// The refusal fails the future, not the call: get throws ExecutionException wrapping the
		// 401 error.
		assertThrows(ExecutionException.class, refused::get);
		translation.close();
	}
}
