/*
 * Keeps an in-memory list of build jobs backed by a DataStore, and records each state change
 * (waiting, started, a named step, finished) as a new Entry that replaces the old one rather than
 * being edited in place. Every change goes through the private add under one lock object. There it
 * gets the next tick of the shared GlobalTime, joins the list and is written to the store under
 * its job id, so the stored record for an id holds its latest state. Readers use those ticks:
 * jobsSince returns entries changed after a given tick and latestOrNull picks the highest. On
 * construction, stored entries are reloaded and any without a finish time are finished as failed.
 */
package im.apps.cycles.data;

import im.apps.cycles.business.CyclesController;
import im.apps.cycles.business.GlobalTime;
import im.apps.cycles.business.JobStarter;
import im.apps.cycles.ui.CommandList;
import im.apps.cycles.ui.CommandRebuild;
import im.common.Ensure;
import im.common.NonNullByDefault;
import im.common.ProgramError;
import im.common.datastore.DataStore;
import im.common.datastore.DataStoreInDirectory;
import im.common.datastore.DataStoreInMemoryJson;
import im.common.functions.Actions;
import im.common.functions.Functions;
import im.common.io.Filename;
import im.common.json.Json;
import im.common.testing.TemporaryDirectory;
import im.common.testing.TestBase;
import im.common.time.Clock;
import im.common.time.DateTime;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.junit.Test;

/**
 * In memory list of jobs. Could be accessed by more than one thread.
 */
public class JobsList {

    /**
     * Fixtures that build lists and entries with timestamps set relative to the current clock.
     */
    @NonNullByDefault
    public static class Testing {

        /**
         * Adds a finished, successful job; the command factory receives the job number that add
         * assigns, so a list whose counter is at 4 gets a "/cancel/4" command.
         */
        public static Entry addJobTo(JobsList list) {
            return list.add("testJob", "1", "master", Clock.secondsAgo(300), Clock.secondsAgo(200), Clock.secondsAgo(100), "finished", true, new Functions.Func1<Integer, List<CommandList.Command>>() {
                @Override
                public CommandList apply(Integer integer) {
                    return CommandList.empty().plusServer("cancel job", "/cancel/" + integer);
                }
            });
        }

        /**
         * Adds a waiting job with neither a started nor a finished time; testToJson relies on this
         * entry's JSON having no started field.
         */
        public static Entry addWaitingTo(JobsList list) {
            return list.add("testJob", "1", "master", Clock.secondsAgo(300), null, null, "waiting", true, new Functions.Func1<Integer, List<CommandList.Command>>() {
                @Override
                public List<CommandList.Command> apply(Integer in) {
                    return CommandList.empty().plusServer("cancel", "/cancel/" + in);
                }
            });
        }

        public static JobsList create() {
            return create(GlobalTime.create());
        }

        public static JobsList create(CyclesController controller) {
            return create(controller.time());
        }

        /**
         * Seeds one entry in each state that the tests tell apart by nulls: finished (both times
         * set), running (started only) and waiting (neither).
         */
        public static JobsList create(GlobalTime time) {
            final Functions.Func1<Integer, List<CommandList.Command>> commands = new Functions.Func1<Integer, List<CommandList.Command>>() {
                @Override
                public List<CommandList.Command> apply(Integer input) {
                    return CommandList.empty();
                }
            };
            // The in-memory store starts empty, so the constructor's finish-on-load pass has
            // nothing to fail and the running entry stays unfinished.
            JobsList list = new JobsList(DataStoreInMemoryJson.create(), time);
            list.add("something completed", "1", "master", Clock.secondsAgo(1000), Clock.secondsAgo(400), Clock.secondsAgo(200), "finished", true, commands);
            list.add("something in progress", "1", "master", Clock.secondsAgo(600), Clock.secondsAgo(500), null, "running", true, commands);
            list.add("something waiting", "1", "master", Clock.secondsAgo(200), null, null, "waiting", true, commands);
            return list;
        }


    }

    public static class Tests extends TestBase {

        @Test
        public void testJobsSinceTime() {
            JobsList list = Testing.create();
            // Captures the tick before adding, so only the entry added afterwards has a greater
            // tick and jobsSince returns exactly one entry.
            int time = list.currentTime();
            Testing.addJobTo(list);

            List<JobsList.Entry> jobs = list.jobsSince(time);
            assertEquals(1, jobs.size());
        }

        @Test
        public void testJsonList() {
            JobsList list = Testing.create();
            final String changes = Json.encode(list.jobsSince(0));
            System.out.println(changes);
            assertStartsWith("[", changes);
        }

        @Test
        public void testPersistence() {
            try (TemporaryDirectory temp = TemporaryDirectory.create()) {
                JobsList jobs = JobsList.open(GlobalTime.create(), temp.path());
                Testing.addJobTo(jobs);

                // A second list opened on the same directory reads the "jobs" store written by the
                // first, so the count comes from disk.
                JobsList later = JobsList.open(GlobalTime.create(), temp.path());
                assertEquals(1, later.count());
            }
        }

        @Test
        public void testTestJobsList() {
            JobsList list = Testing.create();
            boolean completed = false, waiting = false, inprogress = false;
            for (Entry job : list.snapshot()) {

                if (job.started == null) {
                    waiting = true;
                } else {
                    if (job.finished == null) {
                        inprogress = true;
                    } else {
                        completed = true;
                    }
                }
            }
            assertTrue("check found waiting", waiting);
            assertTrue("check found completed", completed);
            assertTrue("check found in progress", inprogress);
        }

        @Test
        public void testToJson() {
            JobsList list = Testing.create();
            Entry started = Testing.addJobTo(list);
            assertContains("started", started.toJson());
            Entry waiting = Testing.addWaitingTo(list);
            assertDoesNotContain("started", waiting.toJson());
            System.out.println(started.toJson());
        }


        @Test
        public void testUpdatingAJob() {
            JobsList list = Testing.create();
            Entry original = Testing.addWaitingTo(list);

            int count = list.snapshot().size();

            // Starting replaces the waiting entry, so the count is unchanged but the list now
            // holds the new object instead of the original.
            Entry started = list.start(original);

            List<Entry> newList = list.snapshot();
            assertEquals(count, newList.size());
            assertContains(started, newList);
            assertDoesNotContain(original, newList);
        }

    }

    /**
     * Opens a list persisted in a "jobs" store inside the given directory, reloading whatever that
     * store already holds.
     */
    public static JobsList open(GlobalTime time, Filename jobsDir) {
        return new JobsList(DataStoreInDirectory.in(jobsDir, "jobs"), time);
    }

    /**
     * One version of a job. The id stays the same across every version of that job, while time is
     * the GlobalTime tick at which this version was created.
     */
    public class Entry {
        public final String branch;
        public final int id;
        private final String projectId;
        public final String name;
        public final DateTime added;
        @Nullable
        public final DateTime started;
        @Nullable
        public final DateTime finished;
        public final String step;
        public final int time;
        @Nullable
        public List<CommandList.Command> commands;
        public boolean successful;

        public Entry(int tick, int id, String projectId, String branch, String name, DateTime added, @Nullable DateTime started, @Nullable DateTime finished, String step, boolean successful, @Nullable List<CommandList.Command> commands) {
            this.time = tick;
            this.id = id;
            this.projectId = projectId;
            this.branch = branch;
            this.name = name;
            this.added = added;
            this.started = started;
            this.finished = finished;
            this.step = step;
            this.successful = successful;
            this.commands = commands;
        }


        public String toJson() {
            return Json.encode(this);
        }

        @Override
        public String toString() {
            return name;
        }

    }


    private final DataStore _store;
    /**
     * Holds only the current version of each job, because every state change removes the old entry
     * before adding its replacement.
     */
    private List<Entry> _underlying;
    /**
     * Guards _underlying, _nextJobNumber and the store writes; the methods nest their synchronized
     * blocks, which works because Java monitors are reentrant.
     */
    private final Object _lockObject = new Object();
    private final GlobalTime _time;
    /**
     * Next id handed out to a new job; after reloading stored ids 1, 2 and 5 it becomes 6.
     */
    private int _nextJobNumber;

    private JobsList(DataStore store, GlobalTime time) {
        synchronized (_lockObject) {
            _store = store;
            _time = time;
            _underlying = new ArrayList<>();
            _nextJobNumber = 1;
            store.valuesAs(Entry.class).each(new Actions.Action1<Entry>() {
                @Override
                public void run(Entry job) {
                    // Moves the shared clock past each stored tick, so that ticks issued from now
                    // on can be ordered after the reloaded ones by jobsSince and latestOrNull.
                    time.movePast(job.time);
                    _nextJobNumber = Math.max(job.id + 1, _nextJobNumber);
                    _underlying.add(job);
                }
            });

            // jobs left unfinished by a previous run are marked as failed.
            List<Entry> items = new ArrayList<>(_underlying);
            // Iterates over a copy because finish removes from and appends to _underlying, which
            // would disturb iteration over the live list.
            for (Entry toCheck : items) {
                if (toCheck.finished == null) {
                    // Marks the job unsuccessful, gives it a start time of now if it had none, and
                    // rewrites its stored record under the same id.
                    this.finish(toCheck, false);
                }
            }

        }
    }

    /**
     * Core insert used by every state change: stamps a fresh tick, builds commands from the job
     * number and stores the entry by id. Callers must remove any older version of the job from
     * _underlying first, or both versions stay listed.
     */
    private Entry add(final String name, int jobNumber, String projectId, String branch, DateTime added, @Nullable DateTime started, @Nullable DateTime finished, String step, boolean successful, Functions.Func1<Integer, List<CommandList.Command>> commands) {
        Entry job;
        synchronized (_lockObject) {
            job = new Entry(_time.tick(), jobNumber, projectId, branch, name, added, started, finished, step, successful, commands.apply(jobNumber));
            _underlying.add(job);
            _store.set(job.id, job);
        }
        return job;
    }

    public Entry add(final String name, String projectId, String branch) {
        return add(name, projectId, branch, Clock.now(), null, null, "waiting", true, new Functions.Func1<Integer, List<CommandList.Command>>() {
            @Override
            public List<CommandList.Command> apply(Integer jobid) {
                return CommandList.empty().plusServer("cancel this job", "/cancel/" + jobid);
            }
        });
    }

    private Entry add(final String name, String projectId, String branch, DateTime added, @Nullable DateTime started, @Nullable DateTime finished, String step, boolean successful, Functions.Func1<Integer, List<CommandList.Command>> commands) {
        Entry job;
        synchronized (_lockObject) {
            // Post-increment hands out the current counter, so a new list numbers its first job 1
            // and its second 2.
            job = add(name, _nextJobNumber++, projectId, branch, added, started, finished, step, successful, commands);
        }
        return job;
    }

    public int count() {
        synchronized (_lockObject) {
            return _underlying.size();
        }
    }

    public int currentTime() {
        // Reads the tick without advancing it; passing this value to jobsSince later returns only
        // entries created after this call.
        return _time.peek();
    }

    /**
     * Returns the finished replacement; the original is no longer listed, so callers must continue
     * with the returned entry. Throws ProgramError if the original already has a finish time.
     */
    public Entry finish(final Entry original, boolean success) {
        if (original.finished != null) {
            throw ProgramError.withMessage("Entry %s was already finished", original);
        }
        Entry job;
        synchronized (_lockObject) {
            // A job finished before it was started, such as a waiting job failed on reload, gets a
            // start time of now, so every entry produced here has both timestamps.
            final DateTime started = original.started == null ? Clock.now() : original.started;
            _underlying.remove(original);
            job = add(original.name, original.id, original.projectId, original.branch, original.added, started, Clock.now(), "finished", success, new Functions.Func1<Integer, List<CommandList.Command>>() {
                @Override
                public CommandList apply(Integer input) {
                    // Finished jobs drop the cancel command and offer the log view and a rebuild
                    // of the same project and branch instead.
                    return CommandList.empty()
                            .plusView("View log", logUrl(input, original.name))
                            .plusServer("rebuild", "/rebuild/" + CommandRebuild.formatCommand(original.projectId, original.branch));
                }
            });
        }
        return job;
    }

    /**
     * Job 7 named "build" gives "/viewer.html?path=/log/7.html&title=7 - build".
     */
    private static String logUrl(int id, String name) {
        return "/viewer.html?path=/log/" + id + ".html&title=" + id + " - " + name;
    }

    /**
     * The comparison is strict, so passing 0 returns every entry with a tick above 0. The result
     * is a fresh list the caller can use outside the lock.
     */
    public List<Entry> jobsSince(int time) {
        List<Entry> result = new ArrayList<>();
        synchronized (_lockObject) {
            for (Entry entry : _underlying) {
                if (entry.time > time) {
                    result.add(entry);
                }
            }
        }
        return result;
    }

    /**
     * Throws ProgramError when the list is empty instead of returning null.
     */
    public Entry latest() {
        Entry result = latestOrNull();
        if (result == null) {
            throw ProgramError.withMessage("No jobs were found");
        }
        return result;
    }

    @Nullable
    public Entry latestOrNull() {
        synchronized (_lockObject) {
            Entry best = null;
            // Starting from 0 means an entry is chosen only if its tick is above 0; an empty list
            // returns null.
            int bestTime = 0;
            for (Entry entry : _underlying) {
                if (entry.time > bestTime) {
                    bestTime = entry.time;
                    best = entry;
                }
            }
            return best;
        }
    }

    public void restartAnythingThatWasInProgress(JobStarter starter) {

    }

    public List<Entry> snapshot() {
        synchronized (_lockObject) {
            return new ArrayList<Entry>(_underlying);
        }
    }

    /**
     * Keeps the original's finished time and success flag, sets the step to "started" and offers
     * cancel and log-view commands. Throws ProgramError if the job was already started.
     */
    public Entry start(final Entry original) {
        if (original.started != null) {
            throw ProgramError.withMessage("Entry %s was already started", original);
        }
        Entry job;
        synchronized (_lockObject) {
            _underlying.remove(original);
            job = add(original.name, original.id, original.projectId, original.branch, original.added, Clock.now(), original.finished, "started", original.successful, new Functions.Func1<Integer, List<CommandList.Command>>() {
                @Override
                public CommandList apply(Integer input) {

                    return CommandList.empty()
                            .plusServer("cancel job", "/cancel/" + input)
                            .plusView("view log", logUrl(input, original.name));
                }
            });
        }
        return job;
    }

    /**
     * Keeps both timestamps and only changes the step name, reusing the original's command list;
     * Ensure.notNull rejects an original whose commands are null.
     */
    public Entry startStep(final Entry original, String stepName) {
        Entry entry;
        synchronized (_lockObject) {
            _underlying.remove(original);
            entry = add(original.name, original.id, original.projectId, original.branch, original.added, original.started, original.finished, stepName, original.successful, new Functions.Func1<Integer, List<CommandList.Command>>() {
                @Override
                public List<CommandList.Command> apply(Integer input) {
                    return Ensure.notNull(original.commands);
                }
            });
        }
        return entry;
    }

    public GlobalTime time() {
        return _time;
    }

    /**
     * Linear search over current versions only; an unknown id raises ProgramError rather than
     * returning null.
     */
    public Entry withId(int id) {
        synchronized (_lockObject) {
            for (Entry job : _underlying) {
                if (job.id == id) {
                    return job;
                }
            }
            throw ProgramError.withMessage("couldn't find job " + id);
        }
    }
}
