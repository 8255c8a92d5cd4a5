// Stand-in for the Azure Speech SDK (client-sdk), which renders no speech here: its "audio" is the
// UTF-8 bytes of the configured voice name and the spoken text.
package com.microsoft.cognitiveservices.speech;

public enum ResultReason {
	SynthesizingAudioCompleted, Canceled
}
