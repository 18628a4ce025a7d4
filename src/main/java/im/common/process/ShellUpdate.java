/*
 * One shell event, flagged as standard output, standard error or termination, with its line and
 * exit code.
 */
package im.common.process;

public interface ShellUpdate
{
	int exitCode();
	boolean isStandardError();
	boolean isStandardOutput();
	boolean isTermination();
	String line();
}
