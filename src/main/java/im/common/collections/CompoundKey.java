/*
 * Combines an ordered, non-empty run of objects into one value with value-based equals, hashCode
 * and toString. Two keys are equal only when they have the same length and each pair of elements
 * at the same position is equal. The hash XORs the elements' hashes, and the text form joins the
 * elements with underscores. The nested tests check both of these.
 */
package im.common.collections;

import im.common.Ensure;
import im.common.ProgramError;
import im.common.Safe;
import im.common.testing.TestBase;

import javax.annotation.Nullable;

import org.junit.Test;

public class CompoundKey {

    public static class Tests extends TestBase {

        @Test public void
        testEquals() {
            CompoundKey a = CompoundKey.from(23, "hello");
            CompoundKey b = CompoundKey.from(23, "goodbye");
            CompoundKey c = CompoundKey.from(23, "hello");

            assertEquals(a, c);
            assertFalse(a.equals(b));
            assertEquals((Integer)a.hashCode(), (Integer)c.hashCode());
            assertFalse(a.hashCode() == b.hashCode());
        }

        @Test public void
        testtoString() {
            CompoundKey key = CompoundKey.from(1, "islessthan", 2);
            assertEquals("1_islessthan_2", key.toString());
        }
    }

    // @formatter:off
    public static CompoundKey
    from(Object...values) {
    // @formatter:on

        if (values.length == 0) {
            throw ProgramError.withMessage("you need some values");
        }

        return new CompoundKey(values);
    }

    /**
     * The varargs array is kept as passed, not copied. An array handed in explicitly and later
     * changed alters this key's equality and hash.
     */
    private final Object[] _values;

    private CompoundKey(Object[] values) {
        _values = values;
    }

    @Override public boolean
    equals(@Nullable Object obj) {
        if (obj == null) return false;
        if (!(obj instanceof CompoundKey)) return false;

        CompoundKey other = (CompoundKey) obj;
        Object[] otherValues = other._values;

        if (_values.length != otherValues.length) return false;

        for (int i = 0; i < _values.length; ++i) {
            // Order matters, so from(1, "a") does not equal from("a", 1). Elements must be
            // non-null, since equals is called on each one of this key.
            if (!_values[i].equals(otherValues[i])) {
                return false;
            }
        }

        return true;
    }

    @Override public int
    hashCode() {
        int soFar = 0;
        for (Object _value : _values) {
            // XOR ignores order and cancels pairs. from(1, "a") and from("a", 1) share a hash
            // though they are unequal, and from(5, 5) hashes to 0. Equal keys still always hash
            // alike.
            soFar ^= _value.hashCode();
        }

        return soFar;
    }

    @Override public String
    toString() {
        StringBuilder builder = new StringBuilder();
        boolean firstTime = true;

        for (Object value : _values) {
            if (firstTime) {
                firstTime = false;
            }
            else {
                // The separator goes before every element except the first, so from(1,
                // "islessthan", 2) becomes "1_islessthan_2".
                builder.append("_");
            }

            builder.append(Safe.string(value));
        }

        return Ensure.notNull(builder.toString());
    }
}
