// Stand-in for the Azure Speech SDK (client-sdk), which renders no speech here: its "audio" is the
// UTF-8 bytes of the configured voice name and the spoken text.
package com.microsoft.cognitiveservices.speech;

public class SpeechSynthesisResult {
	/** Null when the synthesis was canceled. */
	final byte[] audio;

	SpeechSynthesisResult(byte[] audio) {
		this.audio = audio;
	}

	public ResultReason getReason() {
		return audio == null ? ResultReason.Canceled : ResultReason.SynthesizingAudioCompleted;
	}

	public void close() {
	}
}
