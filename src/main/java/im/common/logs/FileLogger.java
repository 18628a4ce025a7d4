/*
 * Logs to files in one directory and starts a new file once the current one grows past a size
 * threshold. create makes the directory and builds a logger around a function that opens a fresh
 * timestamped file in append mode. It then calls changeStreams to open the first file, since the
 * constructor installs only discarding streams. checkStreams compares the open channel's size with
 * the threshold and opens a new file when the size is exceeded.
 */
package im.common.logs;

import im.common.Ensure;
import im.common.Habitat;
import im.common.ProgramError;
import im.common.Unique;
import im.common.functions.Functions;
import im.common.io.Filename;
import im.common.testing.TemporaryDirectory;
import im.common.testing.TestBase;
import im.common.time.Clock;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.channels.FileChannel;

import javax.annotation.Nullable;

import org.apache.commons.io.output.NullOutputStream;
import org.junit.Test;

public class FileLogger extends PrintStreamLogger {
  // USING A FILE

  public static FileLogger create(final Filename directory) {
    return create(directory,Habitat.applicationName(),defaultRollThreshold);
    }

  public static FileLogger create(final Filename directory,final long rollThreshold) {
    return create(directory,Habitat.applicationName(),rollThreshold);
    }

  public static FileLogger create(final Filename directory,final String logFileStem) {
    return create(directory,logFileStem,defaultRollThreshold);
    }

  public static FileLogger create(final Filename directory,final String logFileStem,final long rollThreshold) {
    directory.ensureDirectory();
    final var logger= new FileLogger(
      new Functions.Func<FileOutputStream>() {
        @Override
        public FileOutputStream run() {
          try {
            return new FileOutputStream(calculateFilename(directory,logFileStem).asFile(),true);
            } 
          catch(FileNotFoundException theException) {
            throw ProgramError.insteadOf(theException);
            }}},
      rollThreshold
      );
    // Required before any logging: until this runs, output goes to the discarding streams and the
    // channel is null, so checkStreams would fail.
    logger.changeStreams();
    return logger;
    }

  // PROTECTED

  protected void changeStreams() {
    // Each call opens a newly named file, and the channel is kept so that its size can be checked
    // later.
    final var stream= Ensure.notNull(_streamOpener.run());
    _outputChannel= Ensure.notNull(stream.getChannel());
    // Normal and error output share this one autoflushing stream, so both land in the same file.
    final var printStream= new PrintStream(stream,true);
    setStreams(printStream,printStream);
    }

  @Override
  protected void checkStreams() {
    try {
      // With the default threshold of 10000000, a new file is opened once the current file passes
      // that many bytes. Any failure is rethrown as a ProgramError.
      if (Ensure.notNull(_outputChannel).size()>_rollThreshold)
        changeStreams();
      }
    catch(Exception theException) {
      throw ProgramError.insteadOf(theException);
      }
    }

  // PRIVATE  CLASS

  private static Filename calculateFilename(final Filename directory,final String logFileStem) {
    // Tries stem.<time>.log first, then stem.<time>_0001.log up to _9999, and returns the first
    // name not on disk. If all of them exist, the name takes a unique id instead and is not
    // checked.
    for(var futureFilename=0;futureFilename < 10000;futureFilename++){
      final var file= directory.slash(
        logFileStem + '.' + Clock.now().toStringSortableShort() + (futureFilename > 0 ? String.format("_%04d.log",futureFilename) : ".log")
        );
      if (!file.exists())
        return file;
      }
    return directory.slash(
      logFileStem + '.' + Clock.now().toStringSortableShort() + Unique.id() + ".log"
      );
    }

  // DEFAULTS

  public static long defaultRollThreshold= 10000000;

  // INNER  CLASSES

  public static class Tests extends TestBase {

    @Test
    public void testFileLogger() {
      try(final var dir= TemporaryDirectory.create()){
        final var name= dir.slash("theLog");
        final var logger= FileLogger.create(name);
        logger.info("green smelly things");
        assertTrue(name.exists());
        }
      }}

  // PRIVATE  CONSTRUCTION

  private FileLogger(final Functions.Func<FileOutputStream> streamOpener,final long rollThreshold) {
    // Discarding streams stand in until changeStreams installs the file streams.
    super(dummy,dummy);
    _streamOpener= streamOpener;
    // Small thresholds are raised to the floor, so 5000 becomes 100000.
    _rollThreshold= Math.max(rollThreshold,100000);
    }

  // PRIVATE

  private final Functions.Func<FileOutputStream> _streamOpener;
  /**
   * Null until the first changeStreams call, then replaced by each call.
   */
  @Nullable private FileChannel _outputChannel;
  private final long _rollThreshold;

  // SPECIAL CASE

  private static PrintStream dummy= new PrintStream(NullOutputStream.NULL_OUTPUT_STREAM);

  }
