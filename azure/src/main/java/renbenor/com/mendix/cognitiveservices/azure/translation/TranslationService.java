/*
 * Sends one text per request to the Translator REST API and hands back its first translation
 * through a CompletableFuture. open must run before translateText, and close after the last call,
 * because both use the OkHttp client that open creates. Each call fetches the credentials, which
 * supply the subscription key and region headers, and posts a one-element JSON array. It then
 * enqueues the call on OkHttp's dispatcher, whose callback completes the future with the parsed
 * text or with the failure.
 */
package renbenor.com.mendix.cognitiveservices.azure.translation;

import com.mendix.cognitiveservices.contracts.security.ICredentials;
import com.mendix.cognitiveservices.contracts.security.ICredentialsService;
import com.mendix.cognitiveservices.contracts.translation.ITranslationService;
import com.mendix.cognitiveservices.contracts.translation.TranslationRequest;
import com.mendix.cognitiveservices.contracts.translation.TranslationResult;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;

import renbenor.com.google.gson.JsonArray;
import renbenor.com.google.gson.JsonObject;
import renbenor.com.google.gson.JsonParser;
import renbenor.com.squareup.okhttp.Callback;
import renbenor.com.squareup.okhttp.ConnectionPool;
import renbenor.com.squareup.okhttp.MediaType;
import renbenor.com.squareup.okhttp.OkHttpClient;
import renbenor.com.squareup.okhttp.Request;
import renbenor.com.squareup.okhttp.RequestBody;
import renbenor.com.squareup.okhttp.Response;

public class TranslationService implements ITranslationService {

	/**
	 * The two %s take the request's from and to as given: from "en" and to "fr" end the query with
	 * &from=en&to=fr.
	 */
	private static final String ENDPOINT_FORMAT = "https://api.cognitive.microsofttranslator.com/translate?api-version=3.0&from=%s&to=%s";
	private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
	private final ICredentialsService credentialsService;
	/**
	 * Null until open runs, so a translateText called earlier fails its future with a
	 * NullPointerException from the outer catch.
	 */
	private OkHttpClient client;

	public TranslationService(ICredentialsService credentialsService) {
		this.credentialsService = credentialsService;
	}

	@Override
	public void open() {
		// Keeps at most 5 idle connections, each for up to 60000 ms, shared by every call until
		// close.
		client = new OkHttpClient().setConnectionPool(new ConnectionPool(5, 60000));
	}

	@Override
	public void close() {
		// The dispatcher's threads are not daemons: left running they keep the host's JVM alive.
		client.getDispatcher().getExecutorService().shutdown();
		client.getConnectionPool().evictAll();
	}

	/**
	 * Never throws: every failure, from the credentials to an unreadable answer, completes the
	 * future exceptionally.
	 */
	@Override
	public CompletableFuture<TranslationResult> translateText(TranslationRequest request) {
		var future = new CompletableFuture<TranslationResult>();
		try {
			String serviceName = this.getClass().getSimpleName();
			// Looked up on every call under the simple class name, "TranslationService"; get()
			// blocks the caller until the credentials service answers.
			ICredentials credential = credentialsService.getCredentials(serviceName).get();
			JsonObject item = new JsonObject();
			item.addProperty("Text", request.text);
			JsonArray body = new JsonArray();
			body.add(item);
			Request okRequest = new Request.Builder()
									.url(String.format(ENDPOINT_FORMAT, request.from, request.to))
									.post(RequestBody.create(JSON, body.toString()))
									.addHeader("Ocp-Apim-Subscription-Key", credential.get("SubscriptionKey"))
									.addHeader("Ocp-Apim-Subscription-Region", credential.get("Region"))
									.build();
			client.newCall(okRequest).enqueue(new Callback() {
				@Override
				public void onFailure(Request failed, IOException e) {
					future.completeExceptionally(e);
				}

				@Override
				public void onResponse(Response response) {
					try {
						// Reading the whole body also closes it, so it is read before the status
						// check and is released for error answers too.
						String text = response.body().string();
						if (!response.isSuccessful()) {
							// A status outside 2xx, such as 401 for a refused key, is turned into
							// the future's failure by the catch below.
							throw new IOException(String.format("translation error: %s %s", response.code(), response.message()));
						}
						// The answer holds one entry per text, each with its translations.
						JsonObject translation = JsonParser.parseString(text).getAsJsonArray().get(0).getAsJsonObject()
								.getAsJsonArray("translations").get(0).getAsJsonObject();
						// Only the first translation of the first entry is taken:
						// [{"translations":[{"text":"bon matin"}]}] gives "bon matin". A missing
						// field throws and fails the future.
						future.complete(new TranslationResult(translation.get("text").getAsString()));
					} catch (Exception e) {
						future.completeExceptionally(e);
					}
				}
			});
		} catch (Exception e) {
			future.completeExceptionally(e);
		}
		return future;
	}
}
