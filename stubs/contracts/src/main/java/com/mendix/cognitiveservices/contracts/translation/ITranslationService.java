// Stand-in for the host application's contract API: only what the plug-in calls.
package com.mendix.cognitiveservices.contracts.translation;

import java.util.concurrent.CompletableFuture;

public interface ITranslationService {
	void open();

	void close();

	CompletableFuture<TranslationResult> translateText(TranslationRequest request);
}
