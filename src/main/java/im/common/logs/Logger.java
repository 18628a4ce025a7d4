/*
 * Error and info logging contract that takes plain messages or format strings with arguments, with
 * errors optionally carrying a Throwable.
 */
package im.common.logs;

public interface Logger {
  void error(final String message);
  void error(final String format,final Object ... args);
  void error(final Throwable error,final String message);
  void error(final Throwable error,final String format,final Object ... args);
  void info(final String message);
  void info(final String format,final Object ... args);
  }
