/*
 * Single shared logger built on the process's standard output and standard error streams.
 */
package im.common.logs;

import im.common.Ensure;

public class ConsoleLogger extends PrintStreamLogger {

  private ConsoleLogger() {
    super(Ensure.notNull(System.out),Ensure.notNull(System.err));
    }

  // PUBLIC  SINGLETON

  public static Logger instance= new ConsoleLogger();
  }
