/*
 * Logger that writes info lines to one stream and errors to another. Each line starts with a local
 * timestamp and an [I] or [E] tag, and the stream is flushed after each message. Subclasses may
 * swap the streams with setStreams and can override checkStreams, which runs before every write.
 */
package im.common.logs;

import im.common.time.Clock;

import java.io.PrintStream;

public abstract class PrintStreamLogger implements Logger {

  // PUBLIC
  // implements Logger

  @Override
  public void info(final String message) {
    // checkStreams runs first so a subclass can replace out or err before this message is written.
    checkStreams();
    out.print(timeStamp());
    out.print(" [I] ");
    out.println(message);
    out.flush();
    }

  @Override
  public void info(final String format,final Object ... args) {
    checkStreams();
    out.print(timeStamp());
    out.print(" [I] ");
    // The format follows java.util.Formatter; the println afterwards ends the line.
    out.printf(format,args);
    out.println();
    out.flush();
    }

  @Override
  public void error(final String message) {
    checkStreams();
    err.print(timeStamp());
    err.print(" [E] ");
    err.println(message);
    err.flush();
    }

  @Override
  public void error(final String format,final Object ... args) {
    checkStreams();
    err.print(timeStamp());
    err.print(" [E] ");
    err.printf(format,args);
    err.println();
    err.flush();
    }

  @Override
  public void error(final Throwable error,final String message) {
    checkStreams();
    err.print(timeStamp());
    err.print(" [E] ");
    err.print(message);
    err.print(' ');
    // This prints the throwable's toString, not its stack trace.
    err.println(error);
    err.flush();
    }

  @Override
  public void error(final Throwable error,final String format,final Object ... args) {
    checkStreams();
    err.print(timeStamp());
    err.print(" [E] ");
    err.printf(format,args);
    err.print(' ');
    err.println(error);
    err.flush();
    }

  // AVAILABLE TO SUBCLASSES

  protected void checkStreams() {/*no-op*/}

  protected PrintStream err;

  protected PrintStream out;

  protected PrintStreamLogger(final PrintStream out,final PrintStream err) {
    this.out= out;
    this.err= err;
    }

  /**
   * The fields are switched before the old streams are closed. A stream passed in again is the
   * same instance and stays open.
   */
  protected void setStreams(final PrintStream out,final PrintStream err) {
    final var outOld= this.out;
    final var errOld= this.err;
    this.out= out;
    this.err= err;
    if (outOld != out)
      outOld.close();
    if (errOld != err)
      errOld.close();
    }

  private String timeStamp() {
    // Local wall-clock time without a zone marker.
    return Clock.nowLocal().toStringNoTimeZone();
    }
  }
