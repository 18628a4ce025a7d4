package im.common.applications;

import im.common.Ensure;
import im.common.Errors;
import im.common.Habitat;
import im.common.ProgramError;
import im.common.Result;
import im.common.StringEx;
import im.common.communication.Support;
import im.common.logs.Log;

import javax.annotation.Nullable;

/**
 * This will bootstrap an application and handle applying all the correct
 * arguments etc. You can use this in one of two different manners. You can
 * write a main for your application that uses it
 *
 * <pre>
 * public class SampleApp extends Application
 * {
 * 	public static void main(String args[])
 * 	{
 * 		Application.start(new SampleApp(), args);
 * 	}
 *
 * 	public Result execute()
 * 	{
 * 		return Result.success();
 * 	}
 * }
 * </pre>
 *
 * or in a main for a class that works as an application
 *
 * <pre>
 * public class SampleApp extends Application
 * {
 * 	public static void main(String args[])
 * 	{
 * 		Application.start(SampleApp.class, args);
 * 	}
 *
 * 	public Result execute()
 * 	{
 * 		return Result.success();
 * 	}
 * }
 * </pre>
 *
 * Any unhandled error thrown by the execute() method is passed to
 * Errors.handle and the process exits with a dedicated exit status.
 */
public abstract class Application
{
	/**
	 * This is the method that the application must implement.
	 *
	 * @return the result of the run
	 */
	public abstract Result execute();

	/**
	 * This is the method used to activate the application
	 *
	 * @param app     the application instance that was created
	 * @param console the console to use
	 * @param args    the arguments for the run
	 */
	public static void start(final Application app, final Console console,
			final String args[])
	{
		try
		{
			app.realStart(console, args);
		}
		catch (Habitat.FakeExit e)
		{
			throw e;
		}
		catch (Throwable unhandled)
		{
			Errors.handle(unhandled);
			Habitat.exit(exitStatusUnhandled);
		}
	}

	/**
	 * This is the method used to activate the application
	 *
	 * @param app         the application instance that was created
	 * @param commandline the commandline for the run
	 */
	public static void start(final Application app, final String commandline)
	{
		start(app, Console.real(), StringEx.parseCommandLine(commandline));
	}

	/**
	 * This is the method used to activate the application
	 *
	 * @param app  the application instance that was created
	 * @param args the arguments for the run
	 */
	public static void start(final Application app, final String args[])
	{
		start(app, Console.real(), args);
	}

	/**
	 * This can be called on an application class making it the class itself with
	 * a simple main method
	 *
	 * <pre>
	 * public class SampleApp extends Application
	 * {
	 * 	public static void main(String args[])
	 * 	{
	 * 		Application.start(SampleApp.class, args);
	 * 	}
	 * }
	 * </pre>
	 *
	 * @param appClass the class of the application to run
	 * @param args     the arguments for the run
	 * @param console  the console to use
	 */
	public static void start(final Class<? extends Application> appClass,
			final Console console, final String[] args)
	{
		try
		{
			final Application app = Ensure.notNull(appClass.newInstance());
			start(app, console, args);
		}
		catch (final Exception theException)
		{
			throw ProgramError.insteadOf(theException);
		}
	}

	/**
	 * This can be called on an application class making it the class itself with
	 * a simple main method
	 *
	 * <pre>
	 * public class SampleApp extends Application
	 * {
	 * 	public static void main(String args[])
	 * 	{
	 * 		Application.start(SampleApp.class, args);
	 * 	}
	 * }
	 * </pre>
	 *
	 * @param appClass the class of the application to run
	 * @param args     the arguments for the run
	 */
	public static void start(final Class<? extends Application> appClass,
			final String args[])
	{
		start(appClass, Console.real(), args);
	}

	/**
	 * This method is for use when writing automated tests for applications, it
	 * will trap the exit and also call start with -help so it checks everything
	 * about the application.
	 *
	 * @param application the application instance to test
	 */
	public static void testHelpFor(final Application application)
	{
		Habitat.trapExit();
		try
		{
			start(application, "-help");
		}
		catch (final Habitat.FakeExit exit)
		{
			System.out.println("exited with exit code " + exit);
		}
	}

	private static final int exitStatusNoArguments = 1;
	private static final int exitStatusInvalidArguments = 2;
	private static final int exitStatusFailed = 3;
	private static final int exitStatusUnhandled = 4;

	/**
	 * This is called before the application starts logging. Override to set up
	 * the log; the default does nothing.
	 */
	protected void initializeLog()
	{
	}

	@Optional(flag = "support", description = "who to notify on error", defaultValue = "support@company.example")
	@Nullable
	public String configSupportEmail;

	private void realStart(final Console console, final String args[])
	{
		final OptionApplier.Usage error = OptionApplier.apply(args, this);
		if (error != null)
		{
			error.showOn(console);
			Habitat.exit(args.length == 0 ? exitStatusNoArguments
					: exitStatusInvalidArguments);
		}
		Support.setEmailAddress(Ensure.notNull(configSupportEmail));
		setupLogging();
		final Result result = execute();
		if (result.failed())
		{
			console.show(result);
			Habitat.exit(exitStatusFailed);
		}
		Habitat.exit(0);
	}

	private void setupLogging()
	{
		initializeLog();
		Log.info("application: " + Habitat.applicationName() + ", user: " +
				Habitat.userName() + ", pid: " + Habitat.processId() +
				", os: " + Habitat.operatingSystem());
		Habitat.logEnvironment();
	}
}
