// Stand-in for the host application's contract API: only what the plug-in calls.
package com.mendix.cognitiveservices.contracts.texttospeech;

import java.util.List;

public interface ITextToSpeechService {
	void open();

	void close();

	List<Voice> textToSpeechVoices();

	void synthesizeSpeech(String text, String languageCode, String voiceId, String sampleRate, String translateFrom, IAudioHandler handler);
}
