/*
 * Keeps project definitions in one data store and per-branch build status in another, and
 * announces changes through subjects that callers subscribe to. Building a list loads every stored
 * project, moves the shared GlobalTime past each project's time and emits the project on the
 * updated-projects stream; add stores a project and emits it the same way. markDirty chooses a
 * trunk or shadow notification for a branch name and sends it on the dirty stream, which is
 * observed on the thread pool. setBranchStatus works out a build number, stores the record under
 * "projectId.branch" and emits it, and statusFor filters that status stream by project and branch.
 */
package im.apps.cycles.data;

import im.apps.cycles.business.GlobalTime;
import im.common.Predicate;
import im.common.collections.LinqList;
import im.common.datastore.DataStore;
import im.common.datastore.DataStoreInDirectory;
import im.common.datastore.DataStoreInMemory;
import im.common.datastore.DataStoreInMemoryJson;
import im.common.functions.Actions;
import im.common.functions.Tuple;
import im.common.io.Filename;
import im.common.logs.Log;
import im.common.rx.Observable;
import im.common.rx.ReplaySubject;
import im.common.rx.Scheduler;
import im.common.rx.Subject;
import im.common.testing.TemporaryDirectory;
import im.common.testing.TestBase;
import im.common.time.Clock;

import java.util.List;

import javax.annotation.Nullable;

import org.junit.Ignore;
import org.junit.Test;

public class ProjectList {
    /**
     * Fixtures for tests that need a ProjectList backed by known data.
     */
    public static class Testing {
        public static ProjectList create() {
            return create(GlobalTime.create());
        }

        /**
         * Writes a single project as JSON into a fresh temporary directory and reads it back
         * through a directory store with the "project" suffix, so the list is built from a file
         * exactly as in production; branch status starts empty in memory.
         */
        public static ProjectList create(GlobalTime time) {
            TemporaryDirectory tempDir = TemporaryDirectory.create();
            tempDir.write("1001.project",
                    "{\n" +
                    "    \"id\": \"1001\",\n" +
                    "    \"time\": \"21\",\n" +
                    "    \"displayName\": \"Cycles Test\",\n" +
                    "\n" +
                    "    \"trunk\": {\n" +
                    "        \"remoteRepository\": {\r\n" +
                    "            fetchUrl: \"git://git.example/tester/cyclestest.git\",\n" +
                    "            pushUrl: \"https://git.example/tester/cyclestest.git\"\n" +
                    "        },\n" +
                    "        \"branch\": \"master\",\n" +
                    "        \"buildScript\": \"build.bat\",\n" +
                    "        \"testScript\": \"test.bat\"\n" +
                    "    },\n" +
                    "    \"shadowPattern\": \".*\"\n" +
                    "}");
            DataStore store = DataStoreInDirectory.inTemp(tempDir, "project");
            return new ProjectList(store, DataStoreInMemory.create(), time);
        }

        /**
         * Both stores start empty, so the list holds no projects until add is called.
         */
        public static ProjectList createEmpty(GlobalTime time) {
            return new ProjectList(DataStoreInMemoryJson.create(), DataStoreInMemoryJson.create(), time);
        }
    }

    public static class Tests extends TestBase {
        /**
         * Adds a project through one list, then opens a second list on the same two stores; the
         * assertions pass only if add wrote the project to the store rather than only emitting it.
         * The expected values come from the fields of Project.Testing.create.
         */
        @Test
        public void testAdd() {
            DataStore dataStore = DataStoreInMemory.create();
            DataStore statusDataStore = DataStoreInMemory.create();
            ProjectList other = ProjectList.open(GlobalTime.create(), dataStore, statusDataStore);
            other.add(Project.Testing.create());

            ProjectList list = ProjectList.open(GlobalTime.create(), dataStore, statusDataStore);
            List<Project> projects = list.getAllProjects().toList();
            assertEquals(1, projects.size());
            Project first = projects.get(0);
            assertTrue(first.id.length() > 0);
            assertEquals("Blah", first.displayName);
            assertEquals("git://fetch", first.trunk.remoteRepository.fetchUrl);
            assertEquals("git://push", first.trunk.remoteRepository.pushUrl);
            assertEquals("master", first.trunk.branch);
            assertEquals("build.sh", first.trunk.buildScript);
            assertEquals("test.sh", first.trunk.testScript);
            assertEquals(".*", first.shadowPattern);

            // findBranch returns the branch and a flag that is true for the trunk branch and false
            // for a shadow, as "jane" shows.
            Tuple<Project.Branch, Boolean> trunk = assertNotNull("trunk branch", first.findBranch("master"));
            assertEquals("master", trunk.first().branch);
            assertEquals(true, trunk.second());

            Tuple<Project.Branch, Boolean> janes = assertNotNull("janes branch", first.findBranch("jane"));
            assertEquals("jane", janes.first().branch);
            assertEquals(false, janes.second());
        }

        /**
         * Ignored by default; writes a real project definition into a fixed local directory.
         */
        @Test
        @Ignore("for convenience")
        public void testAddLocal() {
            DataStore dataStore = DataStoreInDirectory.in(Filename.from("D:\\Temp\\cycles\\data\\project"), "project");
            DataStore statusDataStore = DataStoreInMemory.create();

            ProjectList list = ProjectList.open(GlobalTime.create(), dataStore, statusDataStore);
            list.add(new Project(
                "cyclestest", 42, "Cycles Test",
                new Project.Trunk(
                    new Project.RemoteRepository("https://git.example/company/cyclestest.git", "git@git.example:company/cyclestest.git"),
                    "master",
                    "build.bat",
                    "build.sh",
                    null
                ),
                ".*", null,
                "testing@company.example"
            ));
        }

        @Test
        public void testTestObject() {
            // Checks that the JSON fixture written by Testing.create is read back field by field.
            ProjectList list = ProjectList.Testing.create();
            List<Project> projects = list.getAllProjects().toList();
            assertEquals(1, projects.size());
            Project first = projects.get(0);
            assertEquals("1001", first.id);
            assertEquals("Cycles Test", first.displayName);
            assertEquals("git://git.example/tester/cyclestest.git", first.trunk.remoteRepository.fetchUrl);
            assertEquals("https://git.example/tester/cyclestest.git", first.trunk.remoteRepository.pushUrl);
            assertEquals("master", first.trunk.branch);
            assertEquals("build.bat", first.trunk.buildScript);
            assertEquals("test.bat", first.trunk.testScript);
            assertEquals(".*", first.shadowPattern);

            Tuple<Project.Branch, Boolean> trunk = assertNotNull("trunk branch", first.findBranch("master"));
            assertEquals("master", trunk.first().branch);
            assertEquals(true, trunk.second());

            // The fixture's shadow pattern is ".*", and the test expects "fred" to resolve as a
            // shadow branch, with the flag false.
            Tuple<Project.Branch, Boolean> freds = assertNotNull("freds branch", first.findBranch("fred"));
            assertEquals("fred", freds.first().branch);
            assertEquals(false, freds.second());
        }
    }

    public static ProjectList open(GlobalTime time, DataStore dataStore, DataStore statusDataStore) {
        return new ProjectList(dataStore, statusDataStore, time);
    }

    /**
     * Both directories become directory-backed stores, with the suffixes "project" and "status".
     */
    public static ProjectList open(GlobalTime time, Filename projectDir, Filename projectStatusDir) {
        return open(time, DataStoreInDirectory.in(projectDir, "project"), DataStoreInDirectory.in(projectStatusDir, "status"));
    }
    
    /**
     * A plain subject, unlike the two replay subjects below, so a dirty notification reaches only
     * the subscribers present when it is sent.
     */
    private final Subject<ProjectDirtyNotification> _dirtyProjects = Subject.create();
    private final DataStore _projectDataStore;
    /**
     * Carries every project loaded at construction and every later add, so subscribers that arrive
     * late still see the projects loaded earlier.
     */
    private final ReplaySubject<Project> _projectSubject = ReplaySubject.create();
    private final DataStore _statusDataStore;
    /**
     * Every record written by setBranchStatus; statusFor filters it.
     */
    private final ReplaySubject<ProjectBranchStatus> _statusSubject = ReplaySubject.create();
    /**
     * Shared clock that every loaded project's time is moved past.
     */
    private final GlobalTime _time;

    private ProjectList(DataStore dataStore, DataStore statusDataStore, GlobalTime time) {
        _projectDataStore = dataStore;
        _statusDataStore = statusDataStore;
        _time = time;
        // Given to touch on the loaded values; the each callback below also calls movePast before
        // emitting, so the clock is already past a project's time when subscribers receive that
        // project.
        Actions.Action1<Project> adjustTime = new Actions.Action1<Project>() {
            @Override public void run(Project project) {
                _time.movePast(project.time);
            }
        }; 
        _projectDataStore.valuesAs(Project.class).touch(adjustTime).each(new Actions.Action1<Project>() {
            @Override public void run(Project project) {
                _time.movePast(project.time);
                _projectSubject.onNext(project);
            }
        });
    }

    /**
     * Stores under the project's id, so adding a project whose id is already stored replaces it;
     * the project is emitted again in either case.
     */
    public void add(Project project) {
        _projectDataStore.set(project.id, project);
        _projectSubject.onNext(project);
    }

    public Observable<ProjectDirtyNotification> dirtyProjects() {
        return _dirtyProjects.observeOn(Scheduler.threadPool);
    }
    
    /**
     * Reads the store on every call instead of the subject, so the result reflects what is stored
     * now.
     */
    public LinqList<Project> getAllProjects() {
        return _projectDataStore.valuesAs(Project.class).load();
    }

    @Nullable
    public ProjectBranchStatus getBranchStatus(Project project, String branch) {
        return _statusDataStore.find(project.id + "." + branch, ProjectBranchStatus.class);
    }

    /**
     * Looks up the stored project to learn its trunk branch: with trunk "master", markDirty(id,
     * "master") sends a trunk notification and markDirty(id, "fred") a shadow one, both with the
     * ref ProjectDirtyNotification.latest.
     */
    public void markDirty(String projectId, String branch) {
        Log.info("Marking as dirty: " + projectId + ":" + branch);
        Project project = _projectDataStore.get(projectId, Project.class);
        if (branch.equals(project.trunk.branch))
            markDirtyTrunk(project, ProjectDirtyNotification.latest);
        else
            markDirtyShadow(project, branch, ProjectDirtyNotification.latest);
    }

    public void markDirtyShadow(Project project, String shadowName, String gitRef) {
        Log.info("Marking project " + project + " shadow " + shadowName + " dirty with " + gitRef);
        _dirtyProjects.onNext(ProjectDirtyNotification.shadow(project, shadowName, gitRef));
    }

    public void markDirtyTrunk(Project project, String gitRef) {
        Log.info("Marking project " + project + " trunk dirty with " + gitRef);
        _dirtyProjects.onNext(ProjectDirtyNotification.trunk(project, gitRef));
    }

    /**
     * Stores a new status record for the branch and returns its build number, which is the stored
     * number, at least 1, plus one when the new status is Succeeded.
     */
    public int setBranchStatus(Project project, String branch, String commitRef, ProjectBranchStatus.Status status) {
        String key = project.id + "." + branch;
        ProjectBranchStatus oldStatus = _statusDataStore.find(key, ProjectBranchStatus.class);
        // With no earlier record the count starts at 1; an earlier number below 1 is raised to 1.
        int nextBuildNumber = 1;
        if (oldStatus != null) {
            nextBuildNumber = oldStatus.buildNumber;
            if (nextBuildNumber < 1)
                nextBuildNumber = 1;
        }
        
        // Only a success advances the number: no earlier record and Succeeded gives 2, while an
        // earlier 5 with a status other than Succeeded stays 5.
        if (status.equals(ProjectBranchStatus.Status.Succeeded))
            nextBuildNumber++;
            
        ProjectBranchStatus newRecord = new ProjectBranchStatus(project.id, branch, commitRef, status, Clock.now(), nextBuildNumber);
        // The record is stored before it is emitted, so a subscriber that calls getBranchStatus on
        // receipt gets this record.
        _statusDataStore.set(key, newRecord);
        _statusSubject.onNext(newRecord);
        return nextBuildNumber;
    }

    /**
     * Filters the replayed status stream on project id and branch name, so a new subscriber also
     * receives earlier records for that branch.
     */
    public Observable<ProjectBranchStatus> statusFor(final Project project, final String branch) {
        return _statusSubject.where(new Predicate<ProjectBranchStatus>() {
            @Override
            public boolean apply(ProjectBranchStatus input) {
                return input.projectId.equals(project.id) && input.branch.equals(branch);
            }
        });
    }

    public GlobalTime time() {
        return _time;
    }

    /**
     * Returned without a scheduler, so each project reaches subscribers on the thread that called
     * add, or on the constructing thread for projects loaded at startup.
     */
    public Observable<Project> updatedProjects() {
        return _projectSubject;
    }
}
