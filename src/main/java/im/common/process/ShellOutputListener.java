/*
 * Receives each output line per stream, then the exit code.
 */
package im.common.process;

public interface ShellOutputListener
{
	void onStderr(String data);
	void onStdout(String data);
	void onTerminate(int exitCode);
}
