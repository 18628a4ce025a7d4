/*
 * Serializes objects to JSON and decodes them back through one shared Gson instance. A factory
 * sends every type that implements JsonSerialize to a serializer that wraps Gson's writer in a
 * JsonWriterGood and lets the object write itself through writeTo. DateTime values travel as
 * strings in both directions. Decoding uses Gson's normal adapters, except for JsonSerialize
 * types, whose read is not implemented.
 */
package im.common.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import im.common.Ensure;
import im.common.ProgramError;
import im.common.testing.TestBase;
import im.common.time.DateTime;

import java.io.IOException;
import java.io.StringReader;

import javax.annotation.Nullable;

import org.junit.Test;

public class Json {
  public static class Tests extends TestBase {
    static class Item implements JsonSerialize {
      @Override
      public void writeTo(final JsonWriterGood write) {
        write.value("item");
      }
    }

    static class Holder {
      @Nullable Item item;
    }

    @Test
    public void testEncodingANullItem() {
      // Gson leaves out null fields unless serializeNulls is set, so the null item is dropped and
      // writeTo is never reached.
      assertEquals("{}", encode(new Holder()));
    }
  }

  private final static Gson _gson= Ensure.notNull(
    new GsonBuilder()
      .registerTypeAdapterFactory(new DiscoveryBasedSerialization())
      .registerTypeAdapter(DateTime.class, new DateTimeAdaptor().nullSafe())
      .create()
    );

  public static<T> T decode(final String jsonString, final Class<T> theType) {
    return decode(jsonString,0,theType);
    }

  /**
   * A count of zero or less parses the whole string. A positive count skips that many characters
   * first; for example, 5 on "data:{}" parses "{}".
   */
  public static<T> T decode(final String jsonString,final int skipCharacters,final Class<T> theType) {
    // Gson returns null for an empty document, so that case is passed to Ensure.notNull.
    if (skipCharacters<=0) 
      return Ensure.notNull(_gson.fromJson(jsonString,theType));
    else {
      final var reader= new StringReader(jsonString);
      try {
        // If the count is past the end, skip stops at the end and Gson then sees an empty
        // document.
        reader.skip(skipCharacters);
        return Ensure.notNull(_gson.fromJson(reader,theType));
        }
      catch(IOException theException) {
        // The checked IOException is rethrown as an unchecked ProgramError; the finally block
        // still closes the reader.
        throw ProgramError.insteadOf(theException);
        }
      finally {
        reader.close();
      }
    }
  }

  public static String encode(final Object value) {
    return Ensure.notNull(_gson.toJson(value));
  }

  private static class DateTimeAdaptor extends TypeAdapter<DateTime> {
    @Override
    public DateTime read(@Nullable final JsonReader in) throws IOException {
      // The nullSafe wrapper consumes a JSON null before this runs, so any other token is read as
      // a string.
      return DateTime.fromJson(Ensure.notNull(Ensure.notNull(in).nextString()));
      }

    @Override
    public void write(final JsonWriter out,@Nullable final DateTime value) throws IOException {
      if (value==null)
        out.nullValue();
      else
        out.value(value.toStringJson());
    }}

  private static class DiscoveryBasedSerializer<T> extends TypeAdapter<T> {
    private final TypeAdapter<Object> _general;

    public DiscoveryBasedSerializer(final Gson gson) {
      // Gson's Object adapter picks an adapter by each value's runtime type, so nested values
      // written through JsonWriterGood go back through this same Gson, factory included.
      _general= Ensure.notNull(gson.getAdapter(Object.class));
      }

    @Override
    public T read(@Nullable final JsonReader in) throws IOException {
      throw  ProgramError.notImplementedYet();
      }

    @Override
    public void write(final JsonWriter out,final T value) throws IOException {
      // The cast holds because the factory only builds this serializer for types assignable to
      // JsonSerialize.
      final var writer= JsonWriterGood.wrapping(out,_general);
      ((JsonSerialize)value).writeTo(writer);
      }
    }

  private static class DiscoveryBasedSerialization implements TypeAdapterFactory {
    @Override
    @Nullable
    public <T> TypeAdapter<T> create(final Gson gson,final TypeToken<T> type) {
      final var rawType= type.getRawType();
      // isAssignableFrom also matches subclasses and implementing classes. Returning null tells
      // Gson to try its other adapters.
      if (JsonSerialize.class.isAssignableFrom(rawType))
        return new DiscoveryBasedSerializer<T>(gson).nullSafe();
      else
        return null;
      }
    }
  }
