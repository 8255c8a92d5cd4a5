// Stand-in for the host application's contract API: only what the plug-in calls.
package com.mendix.cognitiveservices.contracts.translation;

public class TranslationRequest {
	public final String text;
	public final String from;
	public final String to;

	public TranslationRequest(String text, String from, String to) {
		this.text = text;
		this.from = from;
		this.to = to;
	}
}
