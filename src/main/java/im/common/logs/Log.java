/*
 * Static logging entry point holding a default logger, which starts on the console, and a map from
 * category names to their own loggers. The setup methods replace the default or register a
 * category. Under a debugger they pick the console instead of files.
 */
package im.common.logs;

import im.common.Habitat;
import im.common.ThrowableEx;
import im.common.collections.MapEx;
import im.common.io.Filename;
import im.common.testing.TemporaryDirectory;

import java.util.HashMap;
import java.util.Map;

public final class Log {
  // CHANGING WHERE AND IF LOGGING HAPPENS

  public static void toConsole() {
    _logger= ConsoleLogger.instance;
    }

  public static void toConsole(final String category) {
    _categoryLogger.put(category,ConsoleLogger.instance);
    }

  public static void toDirectory(final Filename directory) {
    // Under a debugger, output goes to the console instead of a file.
    if (Habitat.isUnderDebugger())
      toConsole();
    else
      _logger= FileLogger.create(directory);
    }

  public static void toDirectory(final String category,final Filename directory) {
    if (Habitat.isUnderDebugger()) 
      toConsole(category);
    else
      _categoryLogger.put(category,FileLogger.create(directory,category));
    }

  public static void toTempDirectory() {
    toDirectory(TemporaryDirectory.createButKeepAround().path());
    }

  // DEFAULT  LOGGING

  public static void error(final String message) {
    // Default methods always use the default logger and ignore category registrations.
    _logger.error(message);
    }

  public static void error(final String format,final Object... args) {
    _logger.error(format,args);
    }

  public static void error(final Throwable error,final String message) {
    _logger.error(error,message);
    }

  public static void error(final Throwable error,final String format,final Object... args) {
    _logger.error(error,format,args);
    }

  public static void info(final String message) {
    _logger.info(message);
    }

  public static void info(final String format,final Object... args) {
    _logger.info(format,args);
    }

  // SPECIALTY  LOGGING

  public static void stackTrace(final Throwable theError) {
    try {
      // Every Throwable is swallowed, so reporting a failure can never throw from here.
      error(ThrowableEx.stackTrace(theError));
      }
    catch(Throwable t) {
      }
    }

  public static Logger loggerFor(final String category) {
    // An unknown category yields the default logger at the time of the call. The returned object
    // does not follow later changes made by toConsole or toDirectory.
    return MapEx.getDefault(_categoryLogger,category,_logger);
    }

  // PRIVATE  CONSTRUCTION

  private Log() {
    }

  // PRIVATE  VALUE

  private static final Map<String,Logger> _categoryLogger= new HashMap<String,Logger>();
  private static Logger _logger= ConsoleLogger.instance;
  }
