/*
 * Groups zero-result callback interfaces that take from zero to twenty arguments, plus two shared
 * do-nothing instances, inside a class that is never instantiated outside itself. Each ActionN
 * interface declares one abstract run method taking N values whose types are fixed by type
 * parameters TParam0 through TParam(N-1), so callers can pass behaviour as an object. No state is
 * shared beyond the two static no-op constants, and no call order is required. The nested Tests
 * class exercises the private constructor so the class body is covered by the test suite.
 */
package im.common.functions;

import im.common.DoNothing;
import im.common.testing.TestBase;

import org.junit.Test;

/**
 * Serves only as a namespace: every useful member is static or a nested type, and the private
 * constructor below keeps outside code from creating instances.
 */
public class Actions
{
	/**
	 * Nested inside the production class rather than kept in a separate test file, so as a member
	 * of Actions it may call the private constructor directly.
	 */
	public static class Tests extends TestBase
	{
		/**
		 * Holds an empty string, as the field with this name does on Actions itself and on Action.
		 */
		public static final String __PARANAMER_DATA = "";

		/**
		 * Its only work is to run the private constructor so that this line also counts as
		 * executed.
		 */
		@Test
		public void testConstructForCoverage()
		{
			// This is the only place in the shown code that creates an Actions instance; it
			// compiles only because Tests is nested in Actions.
			DoNothing.with(new Actions());
		}
	}

	/**
	 * Follows the same pattern as every ActionN here: N type parameters, zero-based, each bound to
	 * the parameter of the same index in run.
	 */
	public interface Action9<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TParam6, TParam7, TParam8>
	{
		/**
		 * Records the method name, then the comma-separated parameter types, then the
		 * comma-separated parameter names of run, separated by spaces and ending in a newline; if
		 * run's signature changes, this string must be edited by hand to match.
		 */
		public static final String __PARANAMER_DATA = "run TParam0,TParam1,TParam2,TParam3,TParam4,TParam5,TParam6,TParam7,TParam8 param0,param1,param2,param3,param4,param5,param6,param7,param8 \n";

		/**
		 * Returns nothing, so any result an implementation produces must leave through side
		 * effects or captured state.
		 */
		void run(TParam0 param0, TParam1 param1, TParam2 param2, TParam3 param3, TParam4 param4, TParam5 param5, TParam6 param6, TParam7 param7, TParam8 param8);
	}

	public interface Action8<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TParam6, TParam7>
	{
		public static final String __PARANAMER_DATA = "run TParam0,TParam1,TParam2,TParam3,TParam4,TParam5,TParam6,TParam7 param0,param1,param2,param3,param4,param5,param6,param7 \n";

		void run(TParam0 param0, TParam1 param1, TParam2 param2, TParam3 param3, TParam4 param4, TParam5 param5, TParam6 param6, TParam7 param7);
	}

	public interface Action7<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TParam6>
	{
		public static final String __PARANAMER_DATA = "run TParam0,TParam1,TParam2,TParam3,TParam4,TParam5,TParam6 param0,param1,param2,param3,param4,param5,param6 \n";

		void run(TParam0 param0, TParam1 param1, TParam2 param2, TParam3 param3, TParam4 param4, TParam5 param5, TParam6 param6);
	}

	public interface Action6<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5>
	{
		public static final String __PARANAMER_DATA = "run TParam0,TParam1,TParam2,TParam3,TParam4,TParam5 param0,param1,param2,param3,param4,param5 \n";

		void run(TParam0 param0, TParam1 param1, TParam2 param2, TParam3 param3, TParam4 param4, TParam5 param5);
	}

	public interface Action5<TParam0, TParam1, TParam2, TParam3, TParam4>
	{
		public static final String __PARANAMER_DATA = "run TParam0,TParam1,TParam2,TParam3,TParam4 param0,param1,param2,param3,param4 \n";

		void run(TParam0 param0, TParam1 param1, TParam2 param2, TParam3 param3, TParam4 param4);
	}

	public interface Action4<TParam0, TParam1, TParam2, TParam3>
	{
		public static final String __PARANAMER_DATA = "run TParam0,TParam1,TParam2,TParam3 param0,param1,param2,param3 \n";

		void run(TParam0 param0, TParam1 param1, TParam2 param2, TParam3 param3);
	}

	public interface Action3<TParam0, TParam1, TParam2>
	{
		public static final String __PARANAMER_DATA = "run TParam0,TParam1,TParam2 param0,param1,param2 \n";

		void run(TParam0 param0, TParam1 param1, TParam2 param2);
	}

	/**
	 * Largest arity declared here; a callback needing more than twenty values has no matching
	 * interface, and callers would have to group values into an object. The interfaces appear in
	 * name order, so Action20 sits between Action3 and Action2.
	 */
	public interface Action20<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TParam6, TParam7, TParam8, TParam9, TParam10, TParam11, TParam12, TParam13, TParam14, TParam15, TParam16, TParam17, TParam18, TParam19>
	{
		public static final String __PARANAMER_DATA = "run TParam0,TParam1,TParam2,TParam3,TParam4,TParam5,TParam6,TParam7,TParam8,TParam9,TParam10,TParam11,TParam12,TParam13,TParam14,TParam15,TParam16,TParam17,TParam18,TParam19 param0,param1,param2,param3,param4,param5,param6,param7,param8,param9,param10,param11,param12,param13,param14,param15,param16,param17,param18,param19 \n";

		/**
		 * The parameter list wraps after param10 only for layout; the order still runs from param0
		 * up to param19.
		 */
		void run(TParam0 param0, TParam1 param1, TParam2 param2, TParam3 param3, TParam4 param4, TParam5 param5, TParam6 param6, TParam7 param7, TParam8 param8, TParam9 param9, TParam10 param10,
				TParam11 param11, TParam12 param12, TParam13 param13, TParam14 param14, TParam15 param15, TParam16 param16, TParam17 param17, TParam18 param18, TParam19 param19);
	}

	public interface Action2<TParam0, TParam1>
	{
		public static final String __PARANAMER_DATA = "run TParam0,TParam1 param0,param1 \n";

		void run(TParam0 param0, TParam1 param1);
	}

	public interface Action19<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TParam6, TParam7, TParam8, TParam9, TParam10, TParam11, TParam12, TParam13, TParam14, TParam15, TParam16, TParam17, TParam18>
	{
		public static final String __PARANAMER_DATA = "run TParam0,TParam1,TParam2,TParam3,TParam4,TParam5,TParam6,TParam7,TParam8,TParam9,TParam10,TParam11,TParam12,TParam13,TParam14,TParam15,TParam16,TParam17,TParam18 param0,param1,param2,param3,param4,param5,param6,param7,param8,param9,param10,param11,param12,param13,param14,param15,param16,param17,param18 \n";

		void run(TParam0 param0, TParam1 param1, TParam2 param2, TParam3 param3, TParam4 param4, TParam5 param5, TParam6 param6, TParam7 param7, TParam8 param8, TParam9 param9, TParam10 param10,
				TParam11 param11, TParam12 param12, TParam13 param13, TParam14 param14, TParam15 param15, TParam16 param16, TParam17 param17, TParam18 param18);
	}

	public interface Action18<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TParam6, TParam7, TParam8, TParam9, TParam10, TParam11, TParam12, TParam13, TParam14, TParam15, TParam16, TParam17>
	{
		public static final String __PARANAMER_DATA = "run TParam0,TParam1,TParam2,TParam3,TParam4,TParam5,TParam6,TParam7,TParam8,TParam9,TParam10,TParam11,TParam12,TParam13,TParam14,TParam15,TParam16,TParam17 param0,param1,param2,param3,param4,param5,param6,param7,param8,param9,param10,param11,param12,param13,param14,param15,param16,param17 \n";

		void run(TParam0 param0, TParam1 param1, TParam2 param2, TParam3 param3, TParam4 param4, TParam5 param5, TParam6 param6, TParam7 param7, TParam8 param8, TParam9 param9, TParam10 param10,
				TParam11 param11, TParam12 param12, TParam13 param13, TParam14 param14, TParam15 param15, TParam16 param16, TParam17 param17);
	}

	public interface Action17<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TParam6, TParam7, TParam8, TParam9, TParam10, TParam11, TParam12, TParam13, TParam14, TParam15, TParam16>
	{
		public static final String __PARANAMER_DATA = "run TParam0,TParam1,TParam2,TParam3,TParam4,TParam5,TParam6,TParam7,TParam8,TParam9,TParam10,TParam11,TParam12,TParam13,TParam14,TParam15,TParam16 param0,param1,param2,param3,param4,param5,param6,param7,param8,param9,param10,param11,param12,param13,param14,param15,param16 \n";

		void run(TParam0 param0, TParam1 param1, TParam2 param2, TParam3 param3, TParam4 param4, TParam5 param5, TParam6 param6, TParam7 param7, TParam8 param8, TParam9 param9, TParam10 param10,
				TParam11 param11, TParam12 param12, TParam13 param13, TParam14 param14, TParam15 param15, TParam16 param16);
	}

	public interface Action16<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TParam6, TParam7, TParam8, TParam9, TParam10, TParam11, TParam12, TParam13, TParam14, TParam15>
	{
		public static final String __PARANAMER_DATA = "run TParam0,TParam1,TParam2,TParam3,TParam4,TParam5,TParam6,TParam7,TParam8,TParam9,TParam10,TParam11,TParam12,TParam13,TParam14,TParam15 param0,param1,param2,param3,param4,param5,param6,param7,param8,param9,param10,param11,param12,param13,param14,param15 \n";

		void run(TParam0 param0, TParam1 param1, TParam2 param2, TParam3 param3, TParam4 param4, TParam5 param5, TParam6 param6, TParam7 param7, TParam8 param8, TParam9 param9, TParam10 param10,
				TParam11 param11, TParam12 param12, TParam13 param13, TParam14 param14, TParam15 param15);
	}

	public interface Action15<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TParam6, TParam7, TParam8, TParam9, TParam10, TParam11, TParam12, TParam13, TParam14>
	{
		public static final String __PARANAMER_DATA = "run TParam0,TParam1,TParam2,TParam3,TParam4,TParam5,TParam6,TParam7,TParam8,TParam9,TParam10,TParam11,TParam12,TParam13,TParam14 param0,param1,param2,param3,param4,param5,param6,param7,param8,param9,param10,param11,param12,param13,param14 \n";

		void run(TParam0 param0, TParam1 param1, TParam2 param2, TParam3 param3, TParam4 param4, TParam5 param5, TParam6 param6, TParam7 param7, TParam8 param8, TParam9 param9, TParam10 param10,
				TParam11 param11, TParam12 param12, TParam13 param13, TParam14 param14);
	}

	public interface Action14<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TParam6, TParam7, TParam8, TParam9, TParam10, TParam11, TParam12, TParam13>
	{
		public static final String __PARANAMER_DATA = "run TParam0,TParam1,TParam2,TParam3,TParam4,TParam5,TParam6,TParam7,TParam8,TParam9,TParam10,TParam11,TParam12,TParam13 param0,param1,param2,param3,param4,param5,param6,param7,param8,param9,param10,param11,param12,param13 \n";

		void run(TParam0 param0, TParam1 param1, TParam2 param2, TParam3 param3, TParam4 param4, TParam5 param5, TParam6 param6, TParam7 param7, TParam8 param8, TParam9 param9, TParam10 param10,
				TParam11 param11, TParam12 param12, TParam13 param13);
	}

	public interface Action13<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TParam6, TParam7, TParam8, TParam9, TParam10, TParam11, TParam12>
	{
		public static final String __PARANAMER_DATA = "run TParam0,TParam1,TParam2,TParam3,TParam4,TParam5,TParam6,TParam7,TParam8,TParam9,TParam10,TParam11,TParam12 param0,param1,param2,param3,param4,param5,param6,param7,param8,param9,param10,param11,param12 \n";

		void run(TParam0 param0, TParam1 param1, TParam2 param2, TParam3 param3, TParam4 param4, TParam5 param5, TParam6 param6, TParam7 param7, TParam8 param8, TParam9 param9, TParam10 param10,
				TParam11 param11, TParam12 param12);
	}

	public interface Action12<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TParam6, TParam7, TParam8, TParam9, TParam10, TParam11>
	{
		public static final String __PARANAMER_DATA = "run TParam0,TParam1,TParam2,TParam3,TParam4,TParam5,TParam6,TParam7,TParam8,TParam9,TParam10,TParam11 param0,param1,param2,param3,param4,param5,param6,param7,param8,param9,param10,param11 \n";

		void run(TParam0 param0, TParam1 param1, TParam2 param2, TParam3 param3, TParam4 param4, TParam5 param5, TParam6 param6, TParam7 param7, TParam8 param8, TParam9 param9, TParam10 param10,
				TParam11 param11);
	}

	public interface Action11<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TParam6, TParam7, TParam8, TParam9, TParam10>
	{
		public static final String __PARANAMER_DATA = "run TParam0,TParam1,TParam2,TParam3,TParam4,TParam5,TParam6,TParam7,TParam8,TParam9,TParam10 param0,param1,param2,param3,param4,param5,param6,param7,param8,param9,param10 \n";

		void run(TParam0 param0, TParam1 param1, TParam2 param2, TParam3 param3, TParam4 param4, TParam5 param5, TParam6 param6, TParam7 param7, TParam8 param8, TParam9 param9, TParam10 param10);
	}

	public interface Action10<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TParam6, TParam7, TParam8, TParam9>
	{
		public static final String __PARANAMER_DATA = "run TParam0,TParam1,TParam2,TParam3,TParam4,TParam5,TParam6,TParam7,TParam8,TParam9 param0,param1,param2,param3,param4,param5,param6,param7,param8,param9 \n";

		void run(TParam0 param0, TParam1 param1, TParam2 param2, TParam3 param3, TParam4 param4, TParam5 param5, TParam6 param6, TParam7 param7, TParam8 param8, TParam9 param9);
	}

	/**
	 * The one-argument form; empty1 below returns a shared no-op implementation of it.
	 */
	public interface Action1<TParam0>
	{
		/**
		 * Lists a single type, TParam0, and a single name, param0, matching the one-parameter run
		 * below.
		 */
		public static final String __PARANAMER_DATA = "run TParam0 param0 \n";

		/**
		 * As a single abstract method, run is the only method an anonymous class such as _empty1
		 * must override.
		 */
		void run(TParam0 param0);
	}

	/**
	 * Adds no method of its own; it takes the argument-free run from Runnable, so any Action can
	 * be passed where a Runnable is expected.
	 */
	public interface Action extends Runnable
	{
		public static final String __PARANAMER_DATA = "";
	}

	/**
	 * Declared with a wildcard so that one instance can be handed out for every element type;
	 * implemented on Object so it accepts any argument.
	 */
	private static final Action1<?> _empty1 = new Action1<Object>()
	{
		// Ignores its argument, including null, and returns at once.
		@Override
		public void run(Object o)
		{
		}
	};

	/**
	 * Suppresses the warning for the cast below; no check happens at run time because generic
	 * types are erased.
	 */
	@SuppressWarnings("unchecked")
	public static final <T> Action1<T> empty1()
	{
		// Every call returns the same object whatever T is; for example empty1() typed as
		// Action1<String> and empty1() typed as Action1<Integer> are identical references. This
		// cannot cause a ClassCastException through run, because run never uses its argument as
		// any type but Object.
		return (Action1<T>) _empty1;
	}

	/**
	 * Public and final, so callers share one no-op Action instead of each creating an empty
	 * anonymous class.
	 */
	public static final Action empty = new Action()
	{
		// Returns immediately, so passing this where a Runnable is required runs nothing.
		@Override
		public void run()
		{
		}
	};

	/**
	 * Private so that outside code cannot create instances; only code inside Actions, such as
	 * Tests, can call it.
	 */
	private Actions()
	{
	}

	/**
	 * Holds an empty string like the one on Tests; Actions declares no method with parameters of
	 * its own, its run methods being declared only on its nested interfaces.
	 */
	public static final String __PARANAMER_DATA = "";
}
