// Stand-in for the Azure Speech SDK (client-sdk), which renders no speech here: its "audio" is the
// UTF-8 bytes of the configured voice name and the spoken text.
package com.microsoft.cognitiveservices.speech;

public class AudioDataStream {
	private final byte[] audio;
	private int position;

	private AudioDataStream(byte[] audio) {
		this.audio = audio;
	}

	public static AudioDataStream fromResult(SpeechSynthesisResult result) {
		return new AudioDataStream(result.audio);
	}

	public void setPosition(long position) {
		this.position = (int) position;
	}

	/** Copies the next bytes into the buffer and gives their count, 0 at the end. */
	public long readData(byte[] buffer) {
		int count = Math.min(buffer.length, audio.length - position);
		System.arraycopy(audio, position, buffer, 0, count);
		position += count;
		return count;
	}

	public void close() {
	}
}
