// Stand-in for the host application's contract API: only what the plug-in calls.
package com.mendix.cognitiveservices.contracts.translation;

public class TranslationResult {
	public final String text;

	public TranslationResult(String text) {
		this.text = text;
	}
}
