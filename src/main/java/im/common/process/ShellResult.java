/*
 * Gives a shell command's exit code and its standard error and output text.
 */
package im.common.process;

public interface ShellResult
{
	int exitCode();
	String standardError();
	String standardOutput();
}
