/*
 * Gives JsonSerialize implementations a small fluent writer over Gson's JsonWriter. Each call
 * returns this for chaining and rethrows stream errors as ProgramError.
 */
package im.common.json;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonWriter;

import im.common.ProgramError;

import java.io.IOException;

public class JsonWriterGood {

  public static JsonWriterGood wrapping(final JsonWriter out,final TypeAdapter<Object> general) {
    return new JsonWriterGood(out,general);
    }

  public JsonWriterGood(final JsonWriter out,final TypeAdapter<Object> general) {
    _out= out;
    _general= general;
    }

  public JsonWriterGood beginArray() {
    try {
      _out.beginArray();
      return this;
      }
    catch(Exception theException) {
      throw ProgramError.insteadOf(theException);
      }
    }

  public JsonWriterGood endArray() {
    try {
      _out.endArray();
      return this;
      }
    catch(IOException theException) {
      throw ProgramError.insteadOf(theException);
      }
    }

  /**
   * This goes through Gson's general adapter, so numbers, collections and other JsonSerialize
   * objects get full Gson serialization. A String argument binds to the overload below at compile
   * time and is written directly.
   */
  public JsonWriterGood value(final Object value) {
    try {
      _general.write(_out,value);
      return this;
      }
    catch(IOException e) {
      throw ProgramError.insteadOf(e);
      }
    }

  public JsonWriterGood value(final String value) {
    try {
      _out.value(value);
      return this;
      }
    catch(IOException e) {
      throw ProgramError.insteadOf(e);
      }
    }

  private final TypeAdapter<Object> _general;
  private final JsonWriter _out;
  }
