/*
 * Handle to a command run: wait for the collected result, or stream lines to a listener.
 */
package im.common.process;

import im.common.rx.Observable;

import javax.annotation.Nullable;

public interface ShellOutput
{
	@Nullable
	Throwable exception();
	
	Observable<ShellUpdate> updates();	
	
	ShellResult waitForCompletion();	
	int waitForCompletion(ShellOutputListener updateListener);
	
	boolean wasException();
}
