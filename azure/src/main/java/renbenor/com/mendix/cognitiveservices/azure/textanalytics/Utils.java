/*
 * Turns a reactive-streams Publisher into a CompletableFuture by subscribing an adapter that asks
 * for unbounded demand, gathers mapped values as items arrive, and completes the future when the
 * stream ends. The produce overloads keep either one mapped value or a flat list, while the
 * produceMany overloads build a list of lists with one inner list per input group. Each returned
 * future completes only from onComplete or onError, so it stays pending until the publisher sends
 * one of them. On error the cause is logged and the future fails with a new text-analytics
 * exception that does not carry the cause.
 */
package renbenor.com.mendix.cognitiveservices.azure.textanalytics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.Supplier;

import org.reactivestreams.Publisher;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;
import org.slf4j.Logger;

public class Utils {
	
	/**
	 * Maps each emitted item with func and completes with the mapping of the last item; if the
	 * publisher completes without emitting anything, the future completes with null.
	 */
	public static <T,R> CompletableFuture<R> produce(Logger logger, Publisher<T> publisher, Function<T, R> func) {
		var future = new CompletableFuture<R>();
		publisher.subscribe(new MySubscriber1<T,R>(logger, future, func));
		return future;
	}

	/**
	 * Each emitted Iterable is flattened into one list from supplier and mapped element by element
	 * in iteration order, so emissions [a,b] then [c] give [f(a), f(b), f(c)].
	 */
	public static <T,R, TI extends Iterable<T>, RL extends List<R>> CompletableFuture<RL> produce(Logger logger, Publisher<TI> publisher, Supplier<RL> supplier, Function<T, R> func) {
		var future = new CompletableFuture<RL>();
		publisher.subscribe(new MySubscriber2<>(logger, future, supplier, func));
		return future;
	}
	
	/**
	 * Each element of every emitted Iterable is first expanded by generator, and the items of that
	 * expansion are mapped into one inner list.
	 */
	public static <T,R,T1, TI extends Iterable<T1>, RL extends List<List<R>>> CompletableFuture<RL> produceMany(Logger logger,  Publisher<TI> publisher, Supplier<RL> supplier, Function<T1, Iterable<T>> generator, Function<T,R> func) {
		var future = new CompletableFuture<RL>();
		publisher.subscribe(new MySubscriber4<>(logger, future, supplier, func, generator));
		return future;
	}
	
	/**
	 * Keeps the nesting of the emitted Iterables of Iterables: each inner Iterable becomes one
	 * mapped inner list, including empty ones.
	 */
	public static <T,R, TI extends Iterable<Iterable<T>>,RL extends List<List<R>>> CompletableFuture<RL> produceMany(Logger logger, Publisher<TI> publisher, Supplier<RL> supplier, Function<T,R> func) {
		var future = new CompletableFuture<RL>();
		publisher.subscribe(new MySubscriber3<>(logger, future, supplier, func));
		return future;
	}

	static class MySubscriber1<T,R> implements Subscriber<T> {
		private Logger logger;
		private CompletableFuture<R> future;
		private Function<T, R> producer;
		/**
		 * Overwritten on every onNext, so only the last item's mapping survives; it stays null
		 * until the first item arrives.
		 */
		private R result = null;
		
		public MySubscriber1(Logger logger, CompletableFuture<R> future, Function<T,R> producer){
			this.logger = logger;
			this.future = future;
			this.producer = producer;
		}
		@Override
		public void onSubscribe(Subscription s) {
			// Unbounded demand lets the publisher push every item without any further request
			// calls.
			s.request(Long.MAX_VALUE);
		}
		@Override
		public void onNext(T t) {
			result = producer.apply(t);
		}
		@Override
		public void onError(Throwable t) {
			logger.error(t.getLocalizedMessage(), t);
			future.completeExceptionally(new com.mendix.cognitiveservices.contracts.textanalytics.Exception());
		}
		@Override
		public void onComplete() {
			future.complete(result);
		}
	}
	
	static class MySubscriber2<T,R,TI extends Iterable<T>,RL extends List<R>> implements Subscriber<TI> {
		private Logger logger;
		private CompletableFuture<RL> future;
		private Supplier<RL> supplier;
		private Function<T, R> func;
		/**
		 * Created lazily on the first onNext, so a stream with no items completes the future with
		 * null rather than an empty list.
		 */
		private RL result = null;
		
		public MySubscriber2(Logger logger, CompletableFuture<RL> future, Supplier<RL> supplier, Function<T,R> func){
			this.logger = logger;
			this.future = future;
			this.supplier = supplier;
			this.func = func;
		}
		@Override
		public void onSubscribe(Subscription s) {
			s.request(Long.MAX_VALUE);
		}
		@Override
		public void onNext(TI t) {
			if (result == null)
				result = supplier.get();
			var it1 = t.iterator();
			while(it1.hasNext()) {
				T item = it1.next();
				// Appends across all emissions, keeping publisher order first and then iteration
				// order.
				result.add(func.apply(item));
			}
		}
		@Override
		public void onError(Throwable t) {
			logger.error(t.getLocalizedMessage(), t);
			future.completeExceptionally(new com.mendix.cognitiveservices.contracts.textanalytics.Exception());
		}
		@Override
		public void onComplete() {
			future.complete(result);
		}
	}
	static class MySubscriber3<T,R,TI extends Iterable<Iterable<T>>,RL extends List<List<R>>> implements Subscriber<TI> {
		private Logger logger;
		private CompletableFuture<RL> future;
		private Supplier<RL> supplier;
		private Function<T, R> func;
		private RL result = null;
		
		public MySubscriber3(Logger logger, CompletableFuture<RL> future, Supplier<RL> supplier, Function<T,R> func){
			this.logger = logger;
			this.future = future;
			this.supplier = supplier;
			this.func = func;
		}
		@Override
		public void onSubscribe(Subscription s) {
			s.request(Long.MAX_VALUE);
		}
		@Override
		public void onNext(TI t) {
			if (result == null)
				result = supplier.get();
			var it1 = t.iterator();
			while(it1.hasNext()) {
				Iterable<T> items = it1.next();
				var it2 = items.iterator();
				// A fresh inner list for each group, so input [[a,b],[]] gives [[f(a),f(b)],[]].
				ArrayList<R> list = new ArrayList<>();
				while(it2.hasNext()) {
					T item = it2.next();
					list.add(func.apply(item));
				}
				result.add(list);
			}
		}
		@Override
		public void onError(Throwable t) {
			logger.error(t.getLocalizedMessage(), t);
			future.completeExceptionally(new com.mendix.cognitiveservices.contracts.textanalytics.Exception());
		}
		@Override
		public void onComplete() {
			future.complete(result);
		}
	}
	
	static class MySubscriber4<T,R,T1,TI extends Iterable<T1>,RL extends List<List<R>>> implements Subscriber<TI> {
		private Logger logger;
		private CompletableFuture<RL> future;
		private Supplier<RL> supplier;
		private Function<T, R> func;
		/**
		 * Maps each outer element to the Iterable whose items become one inner list.
		 */
		private Function<T1, Iterable<T>> generator;
		private RL result = null;
		
		public MySubscriber4(Logger logger, CompletableFuture<RL> future, Supplier<RL> supplier, Function<T,R> func, Function<T1, Iterable<T>> generator){
			this.logger = logger;
			this.future = future;
			this.supplier = supplier;
			this.func = func;
			this.generator = generator;
		}
		
		@Override
		public void onSubscribe(Subscription s) {
			s.request(Long.MAX_VALUE);
		}
		@Override
		public void onNext(TI t) {
			if (result == null)
				result = supplier.get();

			var it1 = t.iterator();
			while(it1.hasNext()) {
				T1 items = it1.next();
				var expanded = generator.apply(items);
				// A null expansion adds no inner list, so for input [x, y] where generator(x) is
				// null the result holds one list and its indexes no longer match the input.
				if (expanded != null) {
					var it2 = expanded.iterator();
					var list = new ArrayList<R>();
					while(it2.hasNext()) {
						T item = it2.next();
						list.add(func.apply(item));
					}
					result.add(list);
				}
			}
		}
		@Override
		public void onError(Throwable t) {
			logger.error(t.getLocalizedMessage(), t);
			future.completeExceptionally(new com.mendix.cognitiveservices.contracts.textanalytics.Exception());
		}
		@Override
		public void onComplete() {
			future.complete(result);
		}
	}
}
