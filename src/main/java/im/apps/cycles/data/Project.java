/*
 * Describes a CI project: its id, display name, trunk branch with build, test and deploy settings
 * and remote repository, and a regex choosing which other branches are built as shadows.
 * findBranch classifies a branch name. The trunk's name returns the trunk flagged true, a name
 * matching the shadow pattern returns a new Shadow flagged false, and anything else returns null.
 * The pattern is compiled lazily once per instance and cached in a transient field.
 */
package im.apps.cycles.data;

import im.common.Ensure;
import im.common.NonNullByDefault;
import im.common.StringEx;
import im.common.Unique;
import im.common.functions.Tuple;
import im.common.git.RepositoryLocation;
import im.common.io.Filename;
import im.common.strings.Regex;

import java.util.regex.Pattern;

import javax.annotation.Nullable;

/**
 * The project for doing CI over.
 */
public class Project {

    /**
     * Fixtures that give each project a fresh unique id.
     */
    @NonNullByDefault
    public static class Testing {
        public static Project create() {
            return new Project(Unique.id(), 20, "Blah", new Project.Trunk(new RemoteRepository("git://fetch", "git://push"), "master", "build.sh", "test.sh", null), ".*", null, "testing@company.example");
        }

        public static Project cyclestest() {
            return new Project(Unique.id(), 12, "Cycles test", new Project.Trunk(new RemoteRepository("git://git.example/sample-user/cyclestest.git", "https://git.example/sample-user/cyclestest.git"), "master", "build.bat", null, null), ".*", null, "testing@company.example");


        }
    }

    @NonNullByDefault
    public static class Branch {
        public String branch;

        public Branch(String branch) {
            this.branch = branch;
        }

    }

    /**
     * The main branch, carrying the build script plus an optional test script and deploy
     * specification.
     */
    public static class Trunk extends Branch {
        public RemoteRepository remoteRepository;

        public String buildScript;
        @Nullable
        public String testScript;
        @Nullable
        public DeploySpecification deploy;

        public Trunk(RemoteRepository remoteRepository, String branch, String buildScript, @Nullable String testScript, @Nullable DeploySpecification deploy) {
            super(branch);
            this.remoteRepository = remoteRepository;
            this.branch = branch;
            this.buildScript = buildScript;
            this.testScript = testScript;
            this.deploy = deploy;
        }

        @Override
        public String toString() {
            return StringEx.defaultToString(this);
        }

    }

    /**
     * A branch picked out by the shadow pattern, carrying only a display name besides its branch.
     */
    public static class Shadow extends Branch {
        public String displayName;

        public Shadow(String branch, String displayName) {
            super(branch);
            this.displayName = displayName;
            this.branch = branch;

        }

        @Override
        public String toString() {
            return StringEx.defaultToString(this);
        }


    }

    /**
     * The private constructor makes the two from factories the only way to build one; the
     * single-argument form leaves the repository null.
     */
    public static class DeploySpecification {
        public String deployScript;
        @Nullable
        public RemoteRepository remoteRepository;

        public static DeploySpecification from(String deployScript) {
            return new DeploySpecification(deployScript, null);
        }

        public static DeploySpecification from(String deployScript, RemoteRepository repository) {
            return new DeploySpecification(deployScript, repository);
        }

        private DeploySpecification(String deployScript, @Nullable RemoteRepository remoteRepository) {
            this.deployScript = deployScript;
            this.remoteRepository = remoteRepository;
        }
    }

    public static class RemoteRepository {
        public String fetchUrl, pushUrl;
        @Nullable
        public String localDir;

        /**
         * Uses the directory's URL form for both fetch and push and the local filename's full path
         * as localDir.
         */
        public static RemoteRepository from(Filename directory, Filename local) {
            return new RemoteRepository(directory.asUrlString(), directory.asUrlString(), local.fullPath());
        }

        public RemoteRepository(String fetchUrl, String pushUrl) {
            this(fetchUrl, pushUrl, null);
        }

        public RemoteRepository(String fetchUrl, String pushUrl, @Nullable String localDir) {
            this.fetchUrl = fetchUrl;
            this.pushUrl = pushUrl;
            this.localDir = localDir;
        }
    }

    @Nullable
    private transient Pattern _shadowPatternCompiled;

    public String id;
    public int time;
    public String shadowPattern;
    public String displayName;
    public Trunk trunk;
    @Nullable
    public String localRepositoryLocation;
    public String notify;


    public Project(String id, int time, String displayName, Trunk trunk, String shadowPattern, @Nullable String localRepository, String notify) {
        this.id = id;
        this.time = time;
        this.displayName = displayName;
        this.trunk = trunk;
        this.shadowPattern = shadowPattern;
        this.localRepositoryLocation = localRepository;
        this.notify = notify;
    }


    /**
     * With trunk "master" and pattern "feature/.*": "master" gives (trunk, true), "Feature/x"
     * gives (Shadow "Shadow Feature/x", false) because matching ignores case, and "release" gives
     * null. The trunk comparison itself is exact and case-sensitive.
     */
    @Nullable
    public Tuple<Branch, Boolean> findBranch(String branchName) {
        if (branchName.equals(trunk.branch)) {
            return Tuple.from(this.trunk, true);
        }
        if (shadowPatternCompiled().matcher(branchName).matches()) {
            return Tuple.from(new Shadow(branchName, "Shadow " + branchName), false);
        }
        return null;
    }

    public RepositoryLocation remoteRepositoryLocation() {
        // Builds the location from the trunk's fetch and push URLs through the github factory.
        return RepositoryLocation.github(trunk.remoteRepository.fetchUrl, trunk.remoteRepository.pushUrl);
    }

    private Pattern shadowPatternCompiled() {
        if (_shadowPatternCompiled == null) {
            // A null or empty pattern becomes ".*", then the pattern is anchored with "^" and "$",
            // so "feature/.*" must match the whole branch name. Because the result is cached,
            // later edits to shadowPattern are not picked up by this instance.
            _shadowPatternCompiled = Regex.compileCaseInsensitive(StringEx.ensurePrefixAndSuffix(StringEx.deNullOrEmpty(shadowPattern, ".*"), "^", "$"));
        }
        return Ensure.notNull(_shadowPatternCompiled);
    }

    @Override
    public String toString() {
        return displayName + " (" + id + ")";
    }
}
