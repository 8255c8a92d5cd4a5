// Stand-in for the host application's contract API: only what the plug-in calls.
package com.mendix.cognitiveservices.contracts.texttospeech;

public class Exception extends RuntimeException {
	public Exception() {
	}

	public Exception(String message) {
		super(message);
	}
}
