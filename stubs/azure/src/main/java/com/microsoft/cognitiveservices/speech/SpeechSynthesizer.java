// Stand-in for the Azure Speech SDK (client-sdk), which renders no speech here: its "audio" is the
// UTF-8 bytes of the configured voice name and the spoken text.
package com.microsoft.cognitiveservices.speech;

import com.microsoft.cognitiveservices.speech.audio.AudioConfig;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

public class SpeechSynthesizer {
	private final SpeechConfig config;

	public SpeechSynthesizer(SpeechConfig config, AudioConfig audioConfig) {
		this.config = config;
	}

	public Future<SpeechSynthesisResult> SpeakTextAsync(String text) {
		// Without a subscription key the service refuses the request.
		byte[] audio = config.subscriptionKey == null || config.subscriptionKey.isEmpty() ? null
				: (config.voiceName + ": " + text).getBytes(StandardCharsets.UTF_8);
		return CompletableFuture.completedFuture(new SpeechSynthesisResult(audio));
	}

	public void close() {
	}
}
