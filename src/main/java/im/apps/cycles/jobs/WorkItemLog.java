/*
 * Writes a work item's log as one HTML element per line to a print stream. Each element carries
 * the current clock time in milliseconds and HTML-escaped content. Nested steps become headings
 * whose level follows nesting depth, which is tracked on a stack. Every public write locks one
 * shared object, so lines from shell output and from step changes do not interleave.
 */
package im.apps.cycles.jobs;

import im.common.DoNothing;
import im.common.Ensure;
import im.common.Result;
import im.common.io.Filename;
import im.common.logs.Log;
import im.common.testing.TestBase;
import im.common.time.Clock;

import java.io.PrintStream;
import java.util.Stack;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringEscapeUtils;
import org.junit.Test;

public class WorkItemLog {
	
	public static class Testing {
		
		public static WorkItemLog create() {
			DoNothing.with(new Testing());
			return new WorkItemLog(Ensure.notNull(System.out));
		}
		
	}
	
	public static class Tests extends TestBase {
		
		@Test
		public void testCoverTesting() {
			assertNotNull("Testing", Testing.create());
		}
		
	}
	
	public static WorkItemLog create(Filename file) {
		return new WorkItemLog(file.output());
	}
	
	public static WorkItemLog create(PrintStream out) {
		return new WorkItemLog(out);
	}
	
	private final Object _lockObject = new Object();
	private final PrintStream _out;
	
	/**
	 * Holds the names of begun but not yet ended steps, innermost on top.
	 */
	private final Stack<String> _steps = new Stack<>();
	
	private WorkItemLog(PrintStream out) {
		_out = out;
	}
		
	public void addResult(boolean success) {
		synchronized(_lockObject) {
			log("div", success ? "buildresult success" : "buildresult failure", success ? "Success" : "Failure");
		}
	}
	
	public void beginStep(String step) {
		synchronized(_lockObject) {
			Log.info("Begin step "+step);
			_steps.push(step);
			// The heading level is the nesting depth: the first beginStep writes h1, and a step
			// begun inside it writes h2.
			String tag = "h" + _steps.size();
			log(tag, null, step);
		}
	}
	
	public Result endStep(Result result) {
		synchronized(_lockObject) {
			// An endStep with no open step logs "unknown" instead of throwing on the empty stack.
			String step = _steps.isEmpty() ? "unknown" : _steps.pop();
			String message = "End of step "+step+" - "+result;
			Log.info(message);
			process(message);
			return result;
		}
	}
	
	/**
	 * Not synchronized itself; every caller already holds _lockObject.
	 */
	private void log(String tag, @Nullable String cssClass, String content) {
		// A null class omits the attribute; for example, log("pre", "stdout", "a<b") prints <pre
		// class="stdout" time="...">a&lt;b</pre>.
		String classAttribute = cssClass == null ? "" : " class=\""+cssClass+"\"";
		_out.println("<"+tag+classAttribute+" time=\""+Clock.now().timeInMillis()+"\">"+StringEscapeUtils.escapeHtml4(content)+"</"+tag+">");
	}
	
	public void process(String message) {
		synchronized(_lockObject) {
			log("pre", "process", message);
		}
	}
	
	public void stderr(String message) {
		synchronized(_lockObject) {
			log("pre", "stderr", message);
		}
	}
	
	public void stdout(String message) {
		synchronized(_lockObject) {
			log("pre", "stdout", message);
		}
	}
	
	public void close() {
		synchronized(_lockObject) {
			_out.close();
		}
	}
	
}
