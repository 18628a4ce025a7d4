/*
 * Contract for objects that write themselves out through a JsonWriterGood.
 */
package im.common.json;

public interface JsonSerialize {
  void writeTo(final JsonWriterGood write);
  }
