// Stand-in for the host application's contract API: only what the plug-in calls.
package com.mendix.cognitiveservices.contracts.texttospeech;

public class Voice {
	public final String languageName;
	public final String languageCode;
	public final String[] voiceIds;
	public final String[] voiceNames;
	public final String[] sampleRates;

	public Voice(String languageName, String languageCode, String[] voiceIds, String[] voiceNames, String[] sampleRates) {
		this.languageName = languageName;
		this.languageCode = languageCode;
		this.voiceIds = voiceIds;
		this.voiceNames = voiceNames;
		this.sampleRates = sampleRates;
	}
}
