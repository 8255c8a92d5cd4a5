/*
 * Checks how Utils.produce and Utils.produceMany turn a reactive-streams Publisher into a future.
 * With a mapper, the future is expected to hold the last item mapped, or null when there are no
 * items. The overloads with a collection supplier flatten items in arrival order, and an upstream
 * error fails the future with the textanalytics Exception. Items are fed through a
 * SubmissionPublisher adapted to reactive streams.
 */
package renbenor.com.mendix.cognitiveservices.azure.textanalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.SubmissionPublisher;

import org.junit.Test;
import org.reactivestreams.FlowAdapters;
import org.reactivestreams.Publisher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UtilsTest {
	private static final Logger LOGGER = LoggerFactory.getLogger(UtilsTest.class);

	/** Publishes the items to each subscriber, then completes, or fails with the error. */
	@SafeVarargs
	private static <T> Publisher<T> publisher(Throwable error, T... items) {
		// A new SubmissionPublisher for each subscribe gives every subscriber the full sequence.
		// Subscribing before any submit matters because SubmissionPublisher only delivers to
		// subscribers already present.
		return subscriber -> {
			var publisher = new SubmissionPublisher<T>();
			FlowAdapters.toPublisher(publisher).subscribe(subscriber);
			for (T item : items) {
				publisher.submit(item);
			}
			if (error == null) {
				publisher.close();
			} else {
				publisher.closeExceptionally(error);
			}
		};
	}

	@Test
	public void produceMapsTheLastItem() throws Exception {
		// Of the three items only the last, "c", is kept and mapped, giving "C".
		assertEquals("C", Utils.produce(LOGGER, publisher(null, "a", "b", "c"), String::toUpperCase).get());
	}

	@Test
	public void produceGivesNullWithoutItems() throws Exception {
		// The type witness is needed because no item fixes T.
		assertNull(Utils.produce(LOGGER, UtilsTest.<String>publisher(null), String::toUpperCase).get());
	}

	@Test
	public void errorCompletesWithContractsException() throws Exception {
		var future = Utils.produce(LOGGER, publisher(new IllegalStateException("failed"), "a"), String::toUpperCase);
		var error = assertThrows(ExecutionException.class, future::get);
		assertTrue(error.getCause() instanceof com.mendix.cognitiveservices.contracts.textanalytics.Exception);
	}

	@Test
	public void produceFlattensInArrivalOrder() throws Exception {
		var lists = publisher(null, List.of("a", "b"), List.of("c"));
		// Lists of 2 and 1 items flow into one ArrayList of 3, mapped in the order they came.
		assertEquals(List.of("A", "B", "C"), Utils.produce(LOGGER, lists, ArrayList<String>::new, String::toUpperCase).get());
	}

	@Test
	public void produceManyExpandsEachElementAndSkipsNull() throws Exception {
		var words = publisher(null, List.of("ab", "-"), List.of("c"));
		// "-" maps to null and adds nothing, while "ab" splits into a and b: the result is [[A,
		// B], [C]].
		var result = Utils.produceMany(LOGGER, words, ArrayList<List<String>>::new,
				word -> word.equals("-") ? null : List.of(word.split("")), String::toUpperCase).get();
		assertEquals(List.of(List.of("A", "B"), List.of("C")), result);
	}

	@Test
	public void produceManyKeepsEmptyInnerLists() throws Exception {
		// The declared type lets the empty List.of() stand as an Iterable<String>; it must come
		// out as an empty inner list.
		Publisher<List<Iterable<String>>> nested = publisher(null, List.of(List.of("a", "b"), List.of()), List.of(List.of("c")));
		var result = Utils.produceMany(LOGGER, nested, ArrayList<List<String>>::new, String::toUpperCase).get();
		assertEquals(List.of(List.of("A", "B"), List.of(), List.of("C")), result);
	}
}
