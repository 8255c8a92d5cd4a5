// Stand-in for the host application's contract API: only what the plug-in calls.
package com.mendix.cognitiveservices.contracts;

import java.util.Locale;

public enum LocaleMap {
	INSTANCE;

	/** The English name of a locale code, e.g. en-US gives "English (United States)". */
	public String get(String code) {
		return Locale.forLanguageTag(code).getDisplayName(Locale.ENGLISH);
	}
}
