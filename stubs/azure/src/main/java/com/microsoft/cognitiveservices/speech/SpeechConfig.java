// Stand-in for the Azure Speech SDK (client-sdk), which renders no speech here: its "audio" is the
// UTF-8 bytes of the configured voice name and the spoken text.
package com.microsoft.cognitiveservices.speech;

public class SpeechConfig {
	final String subscriptionKey;
	String voiceName;

	private SpeechConfig(String subscriptionKey) {
		this.subscriptionKey = subscriptionKey;
	}

	public static SpeechConfig fromSubscription(String subscriptionKey, String region) {
		return new SpeechConfig(subscriptionKey);
	}

	public void setSpeechSynthesisLanguage(String language) {
	}

	public void setSpeechSynthesisVoiceName(String voiceName) {
		this.voiceName = voiceName;
	}

	public void setSpeechSynthesisOutputFormat(SpeechSynthesisOutputFormat format) {
	}
}
