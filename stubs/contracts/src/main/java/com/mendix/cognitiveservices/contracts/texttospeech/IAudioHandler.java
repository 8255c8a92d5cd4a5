// Stand-in for the host application's contract API: only what the plug-in calls.
package com.mendix.cognitiveservices.contracts.texttospeech;

public interface IAudioHandler {
	void onSynthesize(Audio audio, boolean last);

	void onError(Exception error);
}
