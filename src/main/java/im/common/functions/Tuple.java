/*
 * Holds an immutable pair with value-based equality and hashing, can extend the pair into a
 * Tuple3, and renders itself through Json.encode.
 */
package im.common.functions;

import im.common.json.Json;

import javax.annotation.Nullable;

public class Tuple<TFirst, TSecond> {

	public static <TFirst, TSecond> Tuple<TFirst, TSecond> from(TFirst first, TSecond second) {
		return new Tuple<>(first, second);
	}

	public Tuple(TFirst first, TSecond second) {
		_first = first;
		_second = second;
	}

	/**
	 * Leaves this tuple unchanged and builds a new Tuple3 from both items plus third.
	 */
	public <T3> Tuple3<TFirst, TSecond, T3> append(T3 third) {
		return Tuple3.from(_first, _second, third);
	}

	@Override
	public boolean equals(@Nullable Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Tuple)) {
			return false;
		}
		// Matches only other Tuple instances, comparing both elements with equals, so it never
		// matches a Tuple3.
		return _first.equals(((Tuple<?, ?>) obj)._first) && _second.equals(((Tuple<?, ?>) obj)._second);
	}

	public TFirst first() {
		return _first;
	}

	@Override
	public int hashCode() {
		// For example, element hashes 2 and 3 give 2*31+3 = 65.
		return _first.hashCode() * 31 + _second.hashCode();
	}

	/**
	 * Compares by reference, not equals, so an equal but distinct object yields false.
	 */
	public boolean refEquals(TFirst first, TSecond second) {
		return _first == first && _second == second;
	}

	public TSecond second() {
		return _second;
	}

	@Override
	public String toString() {
		return Json.encode(this);
	}

	private final TFirst _first;
	private final TSecond _second;
}
