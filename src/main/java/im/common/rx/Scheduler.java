/*
 * Chooses where and when an action runs. Three shared instances run it on the caller's thread, on
 * a fresh thread, or through ThreadPool, each with an optional delay. Callers pick an instance and
 * call schedule. isImmediate tells them whether the action has finished by the time schedule
 * returns. The delayed new-thread case hands the wait to the pool instance and then starts a fresh
 * thread.
 */
package im.common.rx;

import im.common.ProgramError;
import im.common.ThreadPool;
import im.common.functions.Actions;
import im.common.threading.ThreadEx;
import im.common.time.TimeSpan;

public abstract class Scheduler
{
    public static final Scheduler immediate = new ImmediateScheduler();
    public static final Scheduler newThread = new NewThreadScheduler();
    public static final Scheduler threadPool = new ThreadPoolScheduler();

    /**
     * True only for the immediate scheduler, whose schedule calls run the action on the calling
     * thread before returning.
     */
    public final boolean isImmediate;

    private static class ImmediateScheduler extends Scheduler
    {
        protected ImmediateScheduler()
        {
            super(true);
        }

        @Override
        public void schedule(Actions.Action action)
        {
            action.run();
        }

        @Override
        public void schedule(Actions.Action action, TimeSpan delay)
        {
            // The delay is spent on the calling thread, which then also runs the action, so a
            // caller that passes a delay is held up for at least that long.
            ThreadEx.sleep(delay);
            action.run();
        }

        public static final String __PARANAMER_DATA = "schedule im.common.functions.Actions$Action action \n" +
                                                      "schedule im.common.functions.Actions$Action,im.common.time.TimeSpan action,delay \n" +
                                                      "";
    }

    private static class NewThreadScheduler extends Scheduler
    {
        protected NewThreadScheduler()
        {
            super(false);
        }

        @Override
        public void schedule(Actions.Action action)
        {
            // Each call starts one new thread. The action goes straight into the Thread
            // constructor, which relies on Actions.Action being a Runnable.
            new Thread(action).start();
        }

        @Override
        public void schedule(final Actions.Action action, TimeSpan delay)
        {
            // Waits on the thread pool, then starts the action on its own thread
            threadPool.schedule(new Actions.Action()
            {
                @Override
                public void run()
                {
                    // Runs once the pool's delay has elapsed, moving the action from the pool's
                    // wrapper onto its own new thread.
                    NewThreadScheduler.this.schedule(action);
                }
            }, delay);
        }

        public static final String __PARANAMER_DATA = "schedule im.common.functions.Actions$Action action \n" +
                                                      "schedule im.common.functions.Actions$Action,im.common.time.TimeSpan action,delay \n" +
                                                      "";
    }

    private static class ThreadPoolScheduler extends Scheduler
    {
        protected ThreadPoolScheduler()
        {
            super(false);
        }

        @Override
        public void schedule(final Actions.Action action)
        {
            ThreadPool.run(new Runnable()
            {
                @Override
                public void run()
                {
                    action.run();
                }
            });
        }

        @Override
        public void schedule(final Actions.Action action, TimeSpan delay)
        {
            // The delay is passed on to ThreadPool.run, which decides when the wrapper runs. The
            // action itself runs only inside that wrapper.
            ThreadPool.run(new Runnable()
            {
                @Override
                public void run()
                {
                    action.run();
                }
            }, delay);
        }

        public static final String __PARANAMER_DATA = "schedule im.common.functions.Actions$Action action \n" +
                                                      "schedule im.common.functions.Actions$Action,im.common.time.TimeSpan action,delay \n" +
                                                      "";
    }

    /**
     * Each subclass fixes isImmediate once at construction, and of the three nested schedulers
     * only the immediate one passes true.
     */
    protected Scheduler(boolean isImmediate)
    {
        this.isImmediate = isImmediate;
    }

    public abstract void schedule(Actions.Action action);

    public abstract void schedule(Actions.Action action, TimeSpan delay);

    /**
     * This overload takes an action that receives an Action. None of the three schedulers override
     * it, so calling it on any of them throws the not-implemented error instead of scheduling.
     */
    public void schedule(Actions.Action1<Actions.Action> action)
    {
        throw ProgramError.notImplementedYet();
    }

    /**
     * Records each method's parameter types and names, one method per line, with <init> standing
     * for the constructor.
     */
    public static final String __PARANAMER_DATA = "<init> boolean isImmediate \n" +
                                                  "schedule im.common.functions.Actions$Action action \n" +
                                                  "schedule im.common.functions.Actions$Action,im.common.time.TimeSpan action,delay \n" +
                                                  "schedule im.common.functions.Actions$Action1 action \n" +
                                                  "";
}
