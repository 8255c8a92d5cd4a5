// Stand-in for the host application's contract API: only what the plug-in calls.
package com.mendix.cognitiveservices.contracts.security;

public interface ICredentials {
	String get(String key);
}
