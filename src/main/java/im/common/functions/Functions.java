/*
 * Defines generic function interfaces taking zero to nineteen arguments, plus static helpers that
 * build on them. Func1 is the only one built on Guava's Function and calls through apply, while
 * the others expose a run method. The helpers combine im.common.Predicate instances with and, or
 * and not, and convert between Func and java.util.concurrent.Callable. They also hand out one
 * shared identity Func1. Results from call, toCallable and toFunc all pass through Ensure.notNull
 * before they are returned.
 */
package im.common.functions;

import com.google.common.base.Function;

import im.common.Ensure;
import im.common.Predicate;
import im.common.ProgramError;

import java.util.concurrent.Callable;

import javax.annotation.Nonnull;

public class Functions {

	/**
	 * Takes no arguments, so a Func can wrap a deferred computation; toCallable and toFunc convert
	 * it to and from Callable.
	 */
	public interface Func<TReturn> {
		TReturn run();
	}

	public interface Func1<TParam0, TReturn> extends Function<TParam0, TReturn> {
		@Override
		@Nonnull
		TReturn apply(TParam0 param0);
	}

	/**
	 * Func2 through Func19 all follow this pattern: the number in the name is the argument count,
	 * and arguments are passed in order to run.
	 */
	public interface Func2<TParam0, TParam1, TReturn> {
		TReturn run(TParam0 param0, TParam1 param1);
	}

	public interface Func3<TParam0, TParam1, TParam2, TReturn> {
		TReturn run(TParam0 param0, TParam1 param1, TParam2 param2);
	}

	public interface Func4<TParam0, TParam1, TParam2, TParam3, TReturn> {
		TReturn run(TParam0 param0, TParam1 param1, TParam2 param2, TParam3 param3);
	}

	public interface Func5<TParam0, TParam1, TParam2, TParam3, TParam4, TReturn> {
		TReturn run(TParam0 param0, TParam1 param1, TParam2 param2, TParam3 param3, TParam4 param4);
	}

	public interface Func6<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TReturn> {
		TReturn run(TParam0 param0, TParam1 param1, TParam2 param2, TParam3 param3, TParam4 param4, TParam5 param5);
	}

	public interface Func7<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TParam6, TReturn> {
		TReturn run(TParam0 param0, TParam1 param1, TParam2 param2, TParam3 param3, TParam4 param4, TParam5 param5,
				TParam6 param6);
	}

	public interface Func8<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TParam6, TParam7, TReturn> {
		TReturn run(TParam0 param0, TParam1 param1, TParam2 param2, TParam3 param3, TParam4 param4, TParam5 param5,
				TParam6 param6, TParam7 param7);
	}

	public interface Func9<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TParam6, TParam7, TParam8, TReturn> {
		TReturn run(TParam0 param0, TParam1 param1, TParam2 param2, TParam3 param3, TParam4 param4, TParam5 param5,
				TParam6 param6, TParam7 param7, TParam8 param8);
	}

	public interface Func10<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TParam6, TParam7, TParam8, TParam9, TReturn> {
		TReturn run(TParam0 param0, TParam1 param1, TParam2 param2, TParam3 param3, TParam4 param4, TParam5 param5,
				TParam6 param6, TParam7 param7, TParam8 param8, TParam9 param9);
	}

	public interface Func11<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TParam6, TParam7, TParam8, TParam9, TParam10, TReturn> {
		TReturn run(TParam0 param0, TParam1 param1, TParam2 param2, TParam3 param3, TParam4 param4, TParam5 param5,
				TParam6 param6, TParam7 param7, TParam8 param8, TParam9 param9, TParam10 param10);
	}

	public interface Func12<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TParam6, TParam7, TParam8, TParam9, TParam10, TParam11, TReturn> {
		TReturn run(TParam0 param0, TParam1 param1, TParam2 param2, TParam3 param3, TParam4 param4, TParam5 param5,
				TParam6 param6, TParam7 param7, TParam8 param8, TParam9 param9, TParam10 param10, TParam11 param11);
	}

	public interface Func13<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TParam6, TParam7, TParam8, TParam9, TParam10, TParam11, TParam12, TReturn> {
		TReturn run(TParam0 param0, TParam1 param1, TParam2 param2, TParam3 param3, TParam4 param4, TParam5 param5,
				TParam6 param6, TParam7 param7, TParam8 param8, TParam9 param9, TParam10 param10, TParam11 param11,
				TParam12 param12);
	}

	public interface Func14<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TParam6, TParam7, TParam8, TParam9, TParam10, TParam11, TParam12, TParam13, TReturn> {
		TReturn run(TParam0 param0, TParam1 param1, TParam2 param2, TParam3 param3, TParam4 param4, TParam5 param5,
				TParam6 param6, TParam7 param7, TParam8 param8, TParam9 param9, TParam10 param10, TParam11 param11,
				TParam12 param12, TParam13 param13);
	}

	public interface Func15<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TParam6, TParam7, TParam8, TParam9, TParam10, TParam11, TParam12, TParam13, TParam14, TReturn> {
		TReturn run(TParam0 param0, TParam1 param1, TParam2 param2, TParam3 param3, TParam4 param4, TParam5 param5,
				TParam6 param6, TParam7 param7, TParam8 param8, TParam9 param9, TParam10 param10, TParam11 param11,
				TParam12 param12, TParam13 param13, TParam14 param14);
	}

	public interface Func16<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TParam6, TParam7, TParam8, TParam9, TParam10, TParam11, TParam12, TParam13, TParam14, TParam15, TReturn> {
		TReturn run(TParam0 param0, TParam1 param1, TParam2 param2, TParam3 param3, TParam4 param4, TParam5 param5,
				TParam6 param6, TParam7 param7, TParam8 param8, TParam9 param9, TParam10 param10, TParam11 param11,
				TParam12 param12, TParam13 param13, TParam14 param14, TParam15 param15);
	}

	public interface Func17<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TParam6, TParam7, TParam8, TParam9, TParam10, TParam11, TParam12, TParam13, TParam14, TParam15, TParam16, TReturn> {
		TReturn run(TParam0 param0, TParam1 param1, TParam2 param2, TParam3 param3, TParam4 param4, TParam5 param5,
				TParam6 param6, TParam7 param7, TParam8 param8, TParam9 param9, TParam10 param10, TParam11 param11,
				TParam12 param12, TParam13 param13, TParam14 param14, TParam15 param15, TParam16 param16);
	}

	public interface Func18<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TParam6, TParam7, TParam8, TParam9, TParam10, TParam11, TParam12, TParam13, TParam14, TParam15, TParam16, TParam17, TReturn> {
		TReturn run(TParam0 param0, TParam1 param1, TParam2 param2, TParam3 param3, TParam4 param4, TParam5 param5,
				TParam6 param6, TParam7 param7, TParam8 param8, TParam9 param9, TParam10 param10, TParam11 param11,
				TParam12 param12, TParam13 param13, TParam14 param14, TParam15 param15, TParam16 param16,
				TParam17 param17);
	}

	public interface Func19<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TParam6, TParam7, TParam8, TParam9, TParam10, TParam11, TParam12, TParam13, TParam14, TParam15, TParam16, TParam17, TParam18, TReturn> {
		TReturn run(TParam0 param0, TParam1 param1, TParam2 param2, TParam3 param3, TParam4 param4, TParam5 param5,
				TParam6 param6, TParam7 param7, TParam8 param8, TParam9 param9, TParam10 param10, TParam11 param11,
				TParam12 param12, TParam13 param13, TParam14 param14, TParam15 param15, TParam16 param16,
				TParam17 param17, TParam18 param18);
	}

	// ====================================================================================================
	// Static methods.
	// ====================================================================================================
	public static <T> Predicate<T> and(final Predicate<T> a, final Predicate<T> b) {
		// The && short-circuits, so b is never asked when a returns false for the input. For
		// example, if a rejects 5, b.apply(5) does not run.
		return new Predicate<T>() {
			@Override
			public boolean apply(T input) {
				return a.apply(input) && b.apply(input);
			}
		};
	}

	/**
	 * Runs func on param0 and passes the result through Ensure.notNull before returning it.
	 */
	public static <TParam0, TResult> TResult call(Func1<TParam0, TResult> func, TParam0 param0) {
		return Ensure.notNull(func.apply(param0));
	}

	/**
	 * Every call returns the same identityInstance, cast to the caller's type. Its apply gives
	 * back its argument unchanged, so the value out always has the type that went in.
	 */
	@SuppressWarnings("unchecked")
	public static final <S> Func1<S, S> identity() {
		return (Func1<S, S>) identityInstance;
	}

	/**
	 * Wraps the predicate and inverts each answer; the wrapped predicate is still called once per
	 * input.
	 */
	public static <T> Predicate<T> not(final Predicate<T> predicate) {
		return new Predicate<T>() {
			@Override
			public boolean apply(T input) {
				return !predicate.apply(input);
			}
		};
	}

	/**
	 * The || short-circuits, so b runs only when a returns false; if a accepts the input, b is
	 * skipped.
	 */
	public static <T> Predicate<T> or(final Predicate<T> a, final Predicate<T> b) {
		return new Predicate<T>() {
			@Override
			public boolean apply(T input) {
				return a.apply(input) || b.apply(input);
			}
		};
	}

	/**
	 * The returned Callable runs func on each call() and passes the result through Ensure.notNull;
	 * nothing is computed until call() is invoked.
	 */
	public static <TReturn> Callable<TReturn> toCallable(final Func<TReturn> func) {
		return new Callable<TReturn>() {
			@Override
			public TReturn call() throws Exception {
				return Ensure.notNull(func.run());
			}
		};
	}

	/**
	 * Turns a Callable into a Func whose run declares no checked exception.
	 */
	public static <TReturn> Func<TReturn> toFunc(final Callable<TReturn> callable) {
		return new Func<TReturn>() {
			@Override
			public TReturn run() {
				try {
					return Ensure.notNull(callable.call());
				} catch (Exception ex) {
					throw ProgramError.insteadOf(ex);
				}
			}
		};
	}

	/**
	 * Created once when the class initializes and typed with wildcards so that identity() can cast
	 * it to any Func1<S, S>.
	 */
	private static final Func1<?, ?> identityInstance = new Func1<Object, Object>() {
		@Override
		public Object apply(Object input) {
			return input;
		}
	};

	/**
	 * The private constructor keeps this holder of static members and nested interfaces from being
	 * instantiated.
	 */
	private Functions() {

	}
}
