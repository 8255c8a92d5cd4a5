/*
 * Fetches the region's voice catalogue over HTTP once, caches it grouped by locale, and turns text
 * into MP3 audio through pooled speech synthesizers. synthesizeSpeech can translate the text first
 * through the translation service this class owns. It then borrows a synthesizer from a pool keyed
 * by language and voice, reads the audio in chunks and passes it to the caller's IAudioHandler.
 * Credentials come from the credentials service under this class's simple name and must supply
 * SubscriptionKey and Region. open starts the translation service, and close shuts it and every
 * pool, which releases the idle synthesizers.
 */
package renbenor.com.mendix.cognitiveservices.azure.texttospeech;

import com.mendix.cognitiveservices.contracts.LocaleMap;
import com.mendix.cognitiveservices.contracts.security.ICredentials;
import com.mendix.cognitiveservices.contracts.security.ICredentialsService;
import com.mendix.cognitiveservices.contracts.texttospeech.Audio;
import com.mendix.cognitiveservices.contracts.texttospeech.IAudioHandler;
import com.mendix.cognitiveservices.contracts.texttospeech.ITextToSpeechService;
import com.mendix.cognitiveservices.contracts.texttospeech.Voice;
import com.mendix.cognitiveservices.contracts.translation.ITranslationService;
import com.mendix.cognitiveservices.contracts.translation.TranslationRequest;
import com.mendix.cognitiveservices.contracts.translation.TranslationResult;
import com.microsoft.cognitiveservices.speech.AudioDataStream;
import com.microsoft.cognitiveservices.speech.CancellationReason;
import com.microsoft.cognitiveservices.speech.ResultReason;
import com.microsoft.cognitiveservices.speech.SpeechConfig;
import com.microsoft.cognitiveservices.speech.SpeechSynthesisCancellationDetails;
import com.microsoft.cognitiveservices.speech.SpeechSynthesisOutputFormat;
import com.microsoft.cognitiveservices.speech.SpeechSynthesisResult;
import com.microsoft.cognitiveservices.speech.SpeechSynthesizer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import renbenor.com.google.gson.JsonArray;
import renbenor.com.google.gson.JsonElement;
import renbenor.com.google.gson.JsonObject;
import renbenor.com.google.gson.JsonParser;
import renbenor.com.mendix.cognitiveservices.azure.translation.TranslationService;
import renbenor.com.squareup.okhttp.OkHttpClient;
import renbenor.com.squareup.okhttp.Request;
import renbenor.com.squareup.okhttp.Response;
import renbenor.org.apache.commons.pool2.BasePooledObjectFactory;
import renbenor.org.apache.commons.pool2.PooledObject;
import renbenor.org.apache.commons.pool2.impl.DefaultPooledObject;
import renbenor.org.apache.commons.pool2.impl.GenericObjectPool;
import renbenor.org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TextToSpeechService implements ITextToSpeechService {
    
    /**
     * Holds one catalogue entry while voices are grouped by locale; the constructor takes the
     * display name third and stores it as voiceName.
     */
    static class TempVoiceInfo {
    	final String voiceName;
    	final String languageCode;
    	final String voiceId;
    	final String sampleRate;
    	
    	TempVoiceInfo(String languageCode, String voiceId, String displayName, String sampleRate) {
    		this.voiceName = displayName;
    		this.languageCode = languageCode;
    		this.voiceId = voiceId;
    		this.sampleRate = sampleRate;
    	}
    }
    
    protected static final Logger LOGGER = LoggerFactory.getLogger(TextToSpeechService.class);
    /**
     * The single %s receives the Region credential value.
     */
    private static final String ENDPOINT_FORMAT = "https://%s.tts.speech.microsoft.com/cognitiveservices/voices/list";
    private final ITranslationService translationService;
    /**
     * One pool for each languageCode+voiceId key, created on first use by getPool and shared
     * across threads.
     */
    private final ConcurrentHashMap<String, GenericObjectPool<SpeechSynthesizer>> poolMap = new ConcurrentHashMap<>();
    /**
     * Cache filled by textToSpeechVoices, which also uses it as its lock.
     */
    private final List<Voice> voices = new ArrayList<>();
    private final ICredentialsService credentialsService;
    
    public TextToSpeechService(ICredentialsService credentialsService) {
    	this.credentialsService = credentialsService;
		this.translationService = new TranslationService(credentialsService);
	}
    
    @Override
    public void open() {
    	translationService.open();
    }
    
    @Override
    public void close() {
    	translationService.close();
    	// Closing a pool destroys its idle synthesizers through
    	// SynthesizerPoolFactory.destroyObject, and clearing the map makes later calls build new
    	// pools.
    	poolMap.values().forEach(GenericObjectPool::close);
    	poolMap.clear();
    }
    
	@Override
	public List<Voice> textToSpeechVoices() {
		// The lock keeps concurrent first calls from fetching the catalogue and adding its voices
		// twice.
		synchronized (this.voices) {
			// Only an empty cache triggers a fetch, so a response that is not a JSON array leaves
			// the cache empty and the next call fetches again.
			if (this.voices.isEmpty()) {
				try {
					String serviceName = this.getClass().getSimpleName();
					// The simple class name selects the credential set, so a subclass looks up
					// credentials under its own name.
					ICredentials credential = credentialsService.getCredentials(serviceName).get();
					String azureSubscriptionKey = credential.get("SubscriptionKey");
					String azureRegion = credential.get("Region");
					String url = String.format(ENDPOINT_FORMAT, azureRegion);
					OkHttpClient client = new OkHttpClient();
			        Request okRequest = new Request.Builder()
			        						.url(url).get()
			        						.addHeader("Ocp-Apim-Subscription-Key", azureSubscriptionKey)
			        						.addHeader("Content-type", "application/json")
			        						.build();
			        Response response = client.newCall(okRequest).execute();
			        if (!response.isSuccessful()) {
			        	String msg = "text to speech error: "+response.message();
			        	LOGGER.error(String.format("Error code:%s, detail:%s", response.code(), msg));
			        	// The body is closed before throwing because this path never reads it.
			        	response.body().close();
			        	throw new com.mendix.cognitiveservices.contracts.texttospeech.Exception(msg);
			        }
			        String text = response.body().string();
			        JsonElement json = JsonParser.parseString(text);
			        if (json != null && json.isJsonArray()) {
						HashMap<String, List<TempVoiceInfo>> voiceMap = new HashMap<>();
						for (JsonElement jsonElement : (JsonArray)json) {
							JsonObject voiceInfo = jsonElement.getAsJsonObject();
							String code = voiceInfo.get("Locale").getAsString();
							String displayName = voiceInfo.get("DisplayName").getAsString();
							String voiceId = voiceInfo.get("ShortName").getAsString();
							String sampleRate = voiceInfo.get("SampleRateHertz").getAsString();
							TempVoiceInfo info = new TempVoiceInfo(code, voiceId, displayName, sampleRate);
							
							// Groups entries by Locale, so two entries with Locale "en-US" end up
							// in one list of size two.
							voiceMap.computeIfAbsent(code, key -> new ArrayList<>()).add(info);
						}

						// HashMap iteration order decides the order of the Voice objects, so it
						// does not follow the order of the response.
						for (Map.Entry<String, List<TempVoiceInfo>> entry : voiceMap.entrySet()) {
							String code = entry.getKey();
							List<TempVoiceInfo> voiceInfos = entry.getValue();
							String[] voiceIds = new String[voiceInfos.size()];
							String[] voiceNames = new String[voiceInfos.size()];
							String[] sampleRates = new String[voiceInfos.size()];
							// The three arrays are filled in step, so index i in each of them
							// refers to the same voice.
							for (int i = 0; i < voiceIds.length; i++) {
								TempVoiceInfo info = voiceInfos.get(i);
								voiceNames[i] = info.voiceName;
								voiceIds[i] = info.voiceId;
								sampleRates[i] = info.sampleRate;
							}
							String langName = LocaleMap.INSTANCE.get(code);
							this.voices.add(new Voice(langName, code, voiceIds, voiceNames, sampleRates));
						}
			        }
				} catch (IOException | ExecutionException | InterruptedException ex) {
					LOGGER.error(ex.getLocalizedMessage(), ex);
					throw new com.mendix.cognitiveservices.contracts.texttospeech.Exception();
				}
			}
			// Returns the cached list itself, so every caller gets the same instance.
			return this.voices;
		}
	}

	@Override
	public void synthesizeSpeech(String text, String languageCode, String voiceId, String sampleRate, String translateFrom, IAudioHandler handler) {
		String finalText = text;
		// Translation runs only when a source language is given and the whole string differs from
		// the target code.
		if (translateFrom != null && !translateFrom.equals(languageCode)) {
			try {
				//strip any further localization info
				int idx = translateFrom.indexOf("-");
				// Keeps the part before the first hyphen, so "en-US" becomes "en"; a code with no
				// hyphen, or one that starts with a hyphen, is used unchanged.
				String sourceLangCode = idx > 0 ? translateFrom.substring(0, idx) : translateFrom;
				idx = languageCode.indexOf("-");
				String targetLangCode = idx > 0 ? languageCode.substring(0, idx) : languageCode;
				TranslationResult translated = translationService.translateText(new TranslationRequest(text, sourceLangCode, targetLangCode)).get();
				finalText = translated.text;
			} catch (InterruptedException | ExecutionException e) {
				// A failed translation is only logged and finalText keeps the original text, so
				// synthesis still goes ahead with the untranslated wording.
				LOGGER.info(String.format("Failed to translate text: \"%s\" from %s to %s due to: %s%n", text, translateFrom, languageCode, e.getLocalizedMessage()));
			}
		}
		// Called outside the try block, so a credentials failure while building a new pool reaches
		// the caller as an exception instead of reaching handler.onError.
		GenericObjectPool<SpeechSynthesizer> pool = getPool(languageCode, voiceId);
		SpeechSynthesizer synthesizer = null;
		SpeechSynthesisResult result = null;
		AudioDataStream stream = null;
		try {
			synthesizer = pool.borrowObject();
			result = synthesizer.SpeakTextAsync(finalText).get();
			ResultReason reason = result.getReason();
			if (reason == ResultReason.SynthesizingAudioCompleted) {
				stream = AudioDataStream.fromResult(result);
				// Reading starts from the beginning of the synthesized audio.
				stream.setPosition(0);
				ArrayList<ByteBuffer> buffers = new ArrayList<>();
				while (true) {
					// A new array is needed for each chunk because each one is wrapped, not
					// copied, into the buffer list.
					byte[] buffer = new byte[4096]; //4KB
					long filledSize = stream.readData(buffer);
					// readData returns the number of bytes it filled, and zero marks the end of
					// the audio.
					if (filledSize <= 0) {
						break;
					}
					// The last chunk may be partial; for example, 10,000 bytes give chunks of
					// 4096, 4096 and 1808.
					buffers.add(ByteBuffer.wrap(buffer, 0, (int)filledSize));
				}
				
				// The handler is called once with all chunks and the flag false; when there is no
				// audio, there is no callback.
				if (!buffers.isEmpty()) {
					Audio audio = new Audio(buffers);
					handler.onSynthesize(audio, false);
				}
			} else if (reason == ResultReason.Canceled) {
				SpeechSynthesisCancellationDetails cancellation = SpeechSynthesisCancellationDetails.fromResult(result);
				// A cancellation for any other reason produces no handler call.
				if (cancellation.getReason() == CancellationReason.Error) {
					LOGGER.error(String.format("Error code:%s, detail:%s", cancellation.getErrorCode(), cancellation.getErrorDetails()));
					handler.onError(new com.mendix.cognitiveservices.contracts.texttospeech.Exception());
				}
			}
		} catch (Exception e) {
			handler.onError(new com.mendix.cognitiveservices.contracts.texttospeech.Exception());
			LOGGER.error(e.getLocalizedMessage(), e);
		} finally {
			// The stream and the result hold native memory until they are closed.
			if (stream != null) {
				stream.close();
			}
			if (result != null) {
				result.close();
			}
			// hand the synthesizer back so the pool is not exhausted
			if (synthesizer != null) {
				// The synthesizer goes back to the pool even after a failed synthesis, so the same
				// instance is reused later.
				pool.returnObject(synthesizer);
			}
		}
	}

    private GenericObjectPool<SpeechSynthesizer> getPool(String languageCode, String voiceId) {
    	// Plain concatenation forms the key, so a given language and voice pair always maps to the
    	// same pool.
    	String key = languageCode+voiceId;
    	// computeIfAbsent builds the pool once for each key; if building throws, nothing is stored
    	// and a later call tries again.
    	return poolMap.computeIfAbsent(key, k -> {
        	GenericObjectPoolConfig<SpeechSynthesizer> poolConfig = new GenericObjectPoolConfig<>();
            poolConfig.setMinIdle(2);
            // MaxTotal caps the synthesizers for one key at 64, and minIdle is set to 2.
            poolConfig.setMaxTotal(64);
            String serviceName = this.getClass().getSimpleName();
            ICredentials credential = null;
            try {
				credential = credentialsService.getCredentials(serviceName).get();
			} catch (InterruptedException | ExecutionException e) {
				LOGGER.error(e.getLocalizedMessage(), e);
				throw new com.mendix.cognitiveservices.contracts.texttospeech.Exception();
			}
            // Credentials are read only when a pool is created, so a pool keeps the key and region
            // it was built with until close.
            String azureSubscriptionKey = credential.get("SubscriptionKey");
            String azureRegion = credential.get("Region");
            SynthesizerPoolFactory factory = new SynthesizerPoolFactory(azureSubscriptionKey, azureRegion, languageCode, voiceId);
            return new GenericObjectPool<>(factory, poolConfig);
        });
    }
    
    private static class SynthesizerPoolFactory extends BasePooledObjectFactory<SpeechSynthesizer> {
    	private final SpeechConfig config;
    	
        public SynthesizerPoolFactory(String subscriptionKey, String region, String langCode, String voiceId) {
        	// One SpeechConfig is built for each pool and shared by every synthesizer that pool
        	// creates.
        	config = SpeechConfig.fromSubscription(subscriptionKey, region);
        	config.setSpeechSynthesisLanguage(langCode);
        	config.setSpeechSynthesisVoiceName(voiceId);
        	config.setSpeechSynthesisOutputFormat(SpeechSynthesisOutputFormat.Audio16Khz32KBitRateMonoMp3);
        }

        @Override
        public SpeechSynthesizer create() {
            // A null audio config means no output device, so audio is returned only in the
            // synthesis result that synthesizeSpeech reads.
            return new SpeechSynthesizer(config, null);
        }

        @Override
        public PooledObject<SpeechSynthesizer> wrap(SpeechSynthesizer synthesizer) {
            return new DefaultPooledObject<>(synthesizer);
        }
        
        @Override
        public void destroyObject(PooledObject<SpeechSynthesizer> p) {
        	SpeechSynthesizer synthesizer = p.getObject();
        	// Frees the synthesizer's resources whenever the pool discards it, including when the
        	// pool is closed.
        	synthesizer.close();
        }
    }
}
