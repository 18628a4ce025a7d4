/*
 * Wraps Apache Commons IO copying and PrintStream capture so callers get strings back. Any
 * IOException is rethrown as the unchecked error that ProgramError.insteadOf builds.
 */
package im.common.io;

import im.common.Ensure;
import im.common.ProgramError;
import im.common.functions.Actions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.io.Writer;

import org.apache.commons.io.IOUtils;

public class Streams
{
  /**
   * Copies the whole stream into a string using IOUtils' default-charset copy. The input stream is
   * left open for the caller.
   */
  public static String captureString(InputStream in)
  {
    StringWriter writer = new StringWriter();
    copy(in, writer);
    return Ensure.notNull(writer.toString());
  }

  public static void copy(InputStream in, OutputStream out)
  {
    try 
    {
      IOUtils.copy(in, out);
    }
    catch (IOException theException) 
    {
      throw ProgramError.insteadOf(theException);
    }    
  }

  public static void copy(InputStream in, Writer out)
  {
    try 
    {
      IOUtils.copy(in, out);
    }
    catch (IOException theException) 
    {
      throw ProgramError.insteadOf(theException);
    }    
  }

  public static String printToString(Actions.Action1<PrintStream> printer)
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    PrintStream ps = new PrintStream(baos);
    printer.run(ps);
    // Closing flushes the PrintStream into the buffer, so the text is complete before it is read
    // back.
    ps.close();
    return Ensure.notNull(baos.toString());
  }

  private Streams() {}
}
