/*
 * Base for Guava predicates whose equality is identity. isEqualTo builds one that tests each input
 * against a fixed value.
 */
package im.common;

import javax.annotation.Nullable;

public abstract class Predicate<T> implements com.google.common.base.Predicate<T> {

	public static <T> Predicate<T> isEqualTo(final T value) {
		
		 return new Predicate<T>() {
			
			@Override
			public boolean apply(T input) {
				// The fixed value must be non-null, since equals is called on it.
				return value.equals(input);
			}
		};
	}

	
	/**
	 * Predicates are only equal to themselves
	 */
	@Override
	public boolean equals(@Nullable Object object) {
		return object == this;
	}

	
}
