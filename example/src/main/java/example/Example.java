package example;

import com.mendix.cognitiveservices.contracts.security.ICredentials;
import com.mendix.cognitiveservices.contracts.texttospeech.Audio;
import com.mendix.cognitiveservices.contracts.texttospeech.IAudioHandler;
import com.mendix.cognitiveservices.contracts.texttospeech.Voice;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;

import renbenor.com.mendix.cognitiveservices.azure.texttospeech.TextToSpeechService;

/**
 * Does the host application's part: lists the voices, then speaks a text into a file.
 * Arguments: text, language, voice, sample rate, [translate-from language,] output file.
 * The system properties SubscriptionKey and Region are the credentials of both services.
 */
public class Example {
	public static void main(String[] args) {
		String output = args[args.length - 1];
		String translateFrom = args.length > 5 ? args[4] : null;
		ICredentials settings = System::getProperty;
		TextToSpeechService service = new TextToSpeechService(serviceName -> CompletableFuture.completedFuture(settings));
		service.open();
		for (Voice voice : service.textToSpeechVoices()) {
			System.out.println(voice.languageName + " (" + voice.languageCode + "): " + String.join(", ", voice.voiceIds));
		}
		service.synthesizeSpeech(args[0], args[1], args[2], args[3], translateFrom, new IAudioHandler() {
			@Override
			public void onSynthesize(Audio audio, boolean last) {
				try (FileOutputStream out = new FileOutputStream(output)) {
					for (ByteBuffer buffer : audio.buffers) {
						out.getChannel().write(buffer);
					}
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
				System.out.println("Audio written to " + output);
			}

			@Override
			public void onError(com.mendix.cognitiveservices.contracts.texttospeech.Exception error) {
				System.err.println("Speech failed: " + error);
			}
		});
		service.close();
	}
}
