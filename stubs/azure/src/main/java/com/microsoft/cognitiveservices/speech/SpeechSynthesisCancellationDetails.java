// Stand-in for the Azure Speech SDK (client-sdk), which renders no speech here: its "audio" is the
// UTF-8 bytes of the configured voice name and the spoken text.
package com.microsoft.cognitiveservices.speech;

/** The stand-in cancels only a synthesis without a subscription key. */
public class SpeechSynthesisCancellationDetails {
	public static SpeechSynthesisCancellationDetails fromResult(SpeechSynthesisResult result) {
		return new SpeechSynthesisCancellationDetails();
	}

	public CancellationReason getReason() {
		return CancellationReason.Error;
	}

	public CancellationErrorCode getErrorCode() {
		return CancellationErrorCode.AuthenticationFailure;
	}

	public String getErrorDetails() {
		return "no subscription key";
	}
}
