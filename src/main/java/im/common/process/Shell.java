/*
 * Launches an external command as a child process and returns a ShellOutput handle through which
 * the caller waits for it to finish. execute resolves the first command element to a full path,
 * runs .bat or .cmd files through cmd.exe on Windows or marks the file executable elsewhere,
 * starts the process in that file's directory, and links the cancel token to destroying it.
 * waitForCompletion starts one reader thread each for stdout and stderr, waits for the exit,
 * detaches the cancel hook and joins the readers. It then either collects the text into a
 * ShellResult or forwards each line to a listener. Any failure before the start yields a
 * ShellOutputException whose results are empty.
 */
package im.common.process;

import im.common.Disposable;
import im.common.Ensure;
import im.common.Habitat;
import im.common.ProgramError;
import im.common.SimpleError;
import im.common.functions.Actions;
import im.common.io.Filename;
import im.common.jobs.CancelToken;
import im.common.rx.Observable;
import im.common.testing.TestBase;
import im.common.threading.ThreadEx;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.junit.Ignore;
import org.junit.Test;

public class Shell
{
	/**
	 * Reader thread that gathers every line of a stream into one string, joined by '\n' with no
	 * trailing newline; read errors are appended as text.
	 */
	private static class CollectingStreamReader extends StreamReader
	{
		public static CollectingStreamReader create(InputStream in)
		{
			// The thread is started here, so callers always receive a reader that is already
			// draining the stream.
			final CollectingStreamReader reader = new CollectingStreamReader(in);
			reader.start();
			return reader;
		}
		
		private final StringBuilder _buffer = new StringBuilder(10 * 1000);
		/**
		 * Stays false until the first line, so no separator is written before it; lines "a" then
		 * "b" give "a\nb".
		 */
		private boolean _hasLine;
		
		private CollectingStreamReader(InputStream in)
		{
			super(in);
		}
		
		/**
		 * Meant to be read after the thread has been joined, so the buffer holds whatever was read
		 * up to then.
		 */
		public String output()
		{
			return Ensure.notNull(_buffer.toString());
		}
		
		@Override
		protected void processException(Exception ex)
		{
			// The exception's text is appended directly after any collected output, with no
			// separator.
			_buffer.append(ex);
		}
		
		@Override
		protected void processLine(String line)
		{
			if (_hasLine)
				_buffer.append('\n');
			_hasLine = true;
			_buffer.append(line);			
		}

	}
	
	/**
	 * Reader thread that hands each line straight to a callback instead of collecting it; read
	 * errors are dropped.
	 */
	static private class OutputStreamReader extends StreamReader
	{
		public static OutputStreamReader create(InputStream in, Actions.Action1<String> output)
		{
			final OutputStreamReader result = new OutputStreamReader(in, output);
			result.start();
			return result;
		}
		
		private final Actions.Action1<String> _output;
		
		private OutputStreamReader(InputStream in, Actions.Action1<String> output)
		{
			super(in);
			_output = output;
		}
		
		@Override
		protected void processException(Exception ex)
		{
		}
		
		@Override
		protected void processLine(String line)
		{
			// The callback runs on this reader thread, so stdout and stderr callbacks may run
			// concurrently on two threads.
			_output.run(line);			
		}
	}
	
	/**
	 * Stands for a command that never started: updates emits the stored cause as an error, and
	 * both waits return at once with -1 or the empty result, without calling any listener.
	 */
	private static class ShellOutputException implements ShellOutput
	{
		@SuppressWarnings("hiding")
		private final Throwable _exception;

		public ShellOutputException(Throwable exception)
		{
			_exception = exception;
		}

		@Override
		@Nullable
		public Throwable exception()
		{
			return _exception;
		}

		@Override
		public String toString()
		{
			return Ensure.notNull(_exception.toString());
		}

		@Override
		public Observable<ShellUpdate> updates()
		{
			return Observable.error(_exception);
		}
		
		@Override
		public ShellResult waitForCompletion()
		{
			return ShellResultEmpty.instance;
		}

		@Override
		public int waitForCompletion(ShellOutputListener subject)
		{
			return -1;
		}

		@Override
		public boolean wasException()
		{
			return true;
		}
	}
	
	private static class ShellOutputImpl implements ShellOutput
	{
		/**
		 * Registration on the cancel token whose action destroys the process; closing it detaches
		 * that action.
		 */
		private final Disposable _closer;
		private final Process _process;
		
		public ShellOutputImpl(Disposable closer, Process process)
		{
			_closer = closer;
			_process = process;
		}

		@Override
		@Nullable
		public Throwable exception()
		{
			return null;
		}

		@Override
		public Observable<ShellUpdate> updates()
		{
			throw ProgramError.notImplementedYet();
		}

		@Override
		public ShellResult waitForCompletion()
		{			
			try
			{
				// Readers start before waitFor so both pipes keep draining; a child that fills an
				// undrained pipe would block and never exit.
				final CollectingStreamReader stdout = CollectingStreamReader.create(Ensure.notNull(_process.getInputStream()));
				final CollectingStreamReader stderr = CollectingStreamReader.create(Ensure.notNull(_process.getErrorStream()));
				
				final int exitCode = _process.waitFor();				
				// Once the process has exited, a later cancel must no longer call destroy, so the
				// hook is released here.
				_closer.close();
				
				// Each join waits at most 5 seconds for end of stream; after that the result holds
				// whatever had been read.
				stdout.join(5 * 1000);
				stderr.join(5 * 1000);
				
				stdout.close();
				stderr.close();
				
				return new ShellResultImpl(exitCode, stdout.output(), stderr.output());
			}
			catch (Exception ex)
			{
				// Any failure, for example an interrupted wait, turns into the empty result with
				// exit code -1.
				return ShellResultEmpty.instance;
			}		
		}

		@Override
		public int waitForCompletion(final ShellOutputListener handler)
		{
			// Lines reach the handler as they are read, so stdout and stderr lines can interleave
			// in any order.
			final OutputStreamReader stdout = OutputStreamReader.create(Ensure.notNull(_process.getInputStream()), new Actions.Action1<String>() { public void run(String data) { handler.onStdout(data); } });
			final OutputStreamReader stderr = OutputStreamReader.create(Ensure.notNull(_process.getErrorStream()), new Actions.Action1<String>() { public void run(String data) { handler.onStderr(data); } });
			
			try
			{
				final int exitCode = _process.waitFor();				
				_closer.close();
				
				stdout.join(5 * 1000);
				stderr.join(5 * 1000);
				
				stdout.close();
				stderr.close();
				
				// Comes after both readers have been joined, so it normally follows the last
				// output callback.
				handler.onTerminate(exitCode);
				
				return exitCode;
			}
			catch (InterruptedException e)
			{
				// Interruption is rethrown wrapped; the cancel hook and streams are not closed on
				// this path.
				throw ProgramError.insteadOf(e);
			}
		}

		@Override
		public boolean wasException()
		{
			return false;
		}		
	}
	
	private static class ShellResultEmpty implements ShellResult
	{
		/**
		 * Shared result meaning "no run": exit code -1 and empty output and error text.
		 */
		public static final ShellResult instance = new ShellResultEmpty();
		
		@Override
		public int exitCode()
		{
			return -1;
		}

		@Override
		public String standardError()
		{
			return "";
		}

		@Override
		public String standardOutput()
		{
			return "";
		}
		
	}
	
	private static class ShellResultImpl implements ShellResult
	{
		public int _exitCode;
		public String _standardError;
		public String _standardOutput;
		
		/**
		 * Note the argument order: standard output before standard error.
		 */
		public ShellResultImpl(int exitCode, String standardOutput, String standardError)
		{
			_exitCode = exitCode;
			_standardOutput = standardOutput;
			_standardError = standardError;
		}

		@Override
		public int exitCode()
		{
			return _exitCode;
		}

		@Override
		public String standardError()
		{
			return _standardError;
		}

		@Override
		public String standardOutput()
		{
			return _standardOutput;
		}
	}
	
	/**
	 * Base thread that reads a stream line by line; subclasses decide what to do with each line
	 * and with errors.
	 */
	private abstract static class StreamReader extends Thread
	{
		private final InputStream in;
		
		public StreamReader(InputStream in)
		{
			this.in = in;
		}
		
		public void close()
		{
			try
			{
				in.close();
			}
			catch (Exception ex)
			{
				// A failure to close is rethrown as ProgramError instead of being passed to
				// processException.
				throw ProgramError.insteadOf(ex);
			}
		}
		
		protected abstract void processException(Exception ex);
		
		protected abstract void processLine(String line);
		
		// reads the stream line by line until it ends, then closes the reader
		@Override
		public void run()
		{
			BufferedReader br = null;
			try
			{
				br = new BufferedReader(new InputStreamReader(in));
				String line = null;
				// readLine strips "\n" and "\r\n" endings, so Windows script output yields the
				// same text as Unix output.
				while ((line = br.readLine()) != null)
					processLine(line);
			}
			catch (Exception e)
			{
				processException(e);
			}
			finally
			{
				try
				{
					Ensure.notNull(br).close();
				}
				catch (IOException e)
				{
					processException(e);
				}
			}
		}
	}
	
	/**
	 * Each test writes a script into a temp directory, runs it and checks exit code or output;
	 * tests skip themselves on the platform they don't target.
	 */
	public static class Tests extends TestBase
	{
		@Test
		public void runBatchFile42() 
		{
			if (!Habitat.isWindows())
				return;
			
			final Filename file = tempDir().write("hello.bat", "exit /B 42\r\n");
			file.makeExecutable();
			
			final ShellOutput output = execute(CancelToken.create(), file.fullPath());
			
			assertEquals(42, output.waitForCompletion().exitCode());			
		}

		@Test
		public void runBatchFileZero() 
		{
			if (!Habitat.isWindows())
				return;
			
			final Filename file = tempDir().write("hello.cmd", "exit /B 0\r\n");
			final ShellOutput output = execute(CancelToken.create(), file.fullPath());
			
			assertEquals(0, output.waitForCompletion().exitCode());			
		}
		@Test
		public void testCancelBeforeStart()
		{
			if (Habitat.isWindows())
				return;
			
			final Filename file = tempDir().write("hello", "sleep 10000\n");
			
			final CancelToken cancel = CancelToken.create();
			// Cancelling before execute makes execute return the exception handle without starting
			// anything.
			cancel.cancel();
			
			final ShellOutput output = execute(cancel, file.fullPath());
						
			assertTrue(output.wasException());
			assertEquals("", output.waitForCompletion().standardOutput());			
		}
		
		@Test
		public void testCancelScript()
		{
			if (Habitat.isWindows())
				return;
			
			final Filename file = tempDir().write("hello", "sleep 10000\n");
			
			final CancelToken cancel = CancelToken.create();
			final ShellOutput output = execute(cancel, file.fullPath());
			
			// Gives the script time to start so that cancel destroys a running process.
			ThreadEx.sleep(1000);
			cancel.cancel();
			
			final String result = output.waitForCompletion().standardOutput();
			
			System.out.println("the result was '" + result + "'");			
		}
		
		@Test
		@Ignore("for local fun")
		public void testLocal()
		{
			final ShellOutput output = execute(CancelToken.create(), "D:\\Temp\\ConsoleApplication1.exe");
			final ShellResult result = output.waitForCompletion();
			
			System.out.println("Exit code is " + result.exitCode());
			System.out.println("Standard Output");
			System.out.println(result.standardOutput());
			System.out.println("Standard Error");
			System.out.println(result.standardError());
		}
		
		@Test
		public void testUnixScript()
		{
			if (Habitat.isWindows())
				return;
			
			final Filename file = tempDir().write("hello", "echo falafel");
			final ShellOutput output = execute(CancelToken.create(), file.fullPath());
			
			final String result = output.waitForCompletion().standardOutput();			
			
			System.out.println("the result was '" + result + "'");
			
			assertEquals("falafel", result);

			final Filename twoLines = tempDir().write("twoLines", "echo falafel\necho kebab");
			assertEquals("falafel\nkebab", execute(CancelToken.create(), twoLines.fullPath()).waitForCompletion().standardOutput());
		}

		@Test
		public void testWindowsScript()
		{
			if (!Habitat.isWindows())
				return;
			
			final Filename file = tempDir().write("hello.bat", "@echo off\r\necho falafel\r\necho kebab>&2\r\nexit /b 11");
			final ShellOutput output = execute(CancelToken.create(), file.fullPath());
			final ShellResult result = output.waitForCompletion();
			
			assertEquals("falafel", result.standardOutput());
			assertEquals("kebab", result.standardError());
			assertEquals(11, result.exitCode());
		}		
	}
	
	/**
	 * The first element is the program to run and the rest are its arguments.
	 */
	public static ShellOutput execute(final CancelToken cancel, final String... commands)
	{
		return execute(cancel, Ensure.notNull(Arrays.asList(commands)));
	}
	
	private static void addEnvironmentVariables(ProcessBuilder builder, @Nullable Map<String, String> environmentVariables)
	{
		// Entries are added to the inherited environment, replacing same-named variables; null
		// leaves it unchanged.
		if (environmentVariables != null)
			builder.environment().putAll(environmentVariables);
	}
	public static ShellOutput execute(final CancelToken cancel, Map<String, String> environment, final String... commands)
	{
		return execute(cancel, environment, Ensure.notNull(Arrays.asList(commands)));
	}
	
	public static ShellOutput execute(final CancelToken cancel, final List<String> commands)
	{
		return execute(cancel, null, commands);		
	}
	
	/**
	 * commands must be non-empty; an empty list makes get(0) throw, which the catch below turns
	 * into a ShellOutputException.
	 */
	public static ShellOutput execute(final CancelToken cancel, @Nullable Map<String, String> environmentVariables, final List<String> commands)
	{
		
		try
	    {			
			final Filename theCommand = Filename.from(Ensure.notNull(commands.get(0)));
			
			// Copied so the caller's list is left unchanged while element 0 becomes the full path.
			List<String> actualCommands = new ArrayList<String>(commands);
			actualCommands.set(0, theCommand.fullPath());
			
			// in windows we can't directly execute batch files, so they are
			// run through cmd.exe instead
			if (Habitat.isWindows() 
					&& (	commands.get(0).endsWith(".bat")
					||		commands.get(0).endsWith(".cmd")
					))
			{
				// For example ["x.bat", "a"] becomes [cmd.exe path, "/C", full path of x.bat,
				// "a"].
				final List<String> newList = new ArrayList<String>(actualCommands);
				newList.add(0, "C:\\windows\\system32\\cmd.exe");
				newList.add(1, "/C");
				actualCommands = newList;
			}
			else
			{
				// Java seems to generate text files without the executable bit set,
				// which in *nix means that Java is unable to execute bash style 
				// scripts
				// i.e. scripts must be run explicitly with bash, i.e.
				// 
				//		bash myfile.sh
				// 
				// so let's try and work around that
				final Filename first = Filename.from(Ensure.notNull(commands.get(0))); 
				// This branch covers every non-Windows command and Windows commands that aren't
				// .bat or .cmd, including binaries.
				first.makeExecutable();
			}
			
			final ProcessBuilder pb = new ProcessBuilder(actualCommands);
			// The child's working directory is the folder that holds the command file.
			pb.directory(theCommand.directory().asFile());
			
			addEnvironmentVariables(pb, environmentVariables);
			
			
			// Checked just before start so a token cancelled earlier prevents the launch; no
			// process exists yet, so nothing needs destroying.
			if (cancel.isCancelled())
				return new ShellOutputException(SimpleError.withMessage("cancelled"));
			
			final Process process = Ensure.notNull(pb.start());
		
	    	final Disposable closer = cancel.onCancel(new Actions.Action() { public void run() { process.destroy(); } });	    
	    	return new ShellOutputImpl(closer, process);
	    }
	    catch (Exception ex) 
	    {
	    	// Every failure, including errors from start, is returned inside a handle rather than
	    	// thrown.
	    	return new ShellOutputException(ex);
	    }
	}
}
