/*
 * Drives a git repository and its working tree through JGit: init, clone, checkout, commit, merge,
 * pull, push, tag, reset and config. Every instance comes from init, clone or open, which share a
 * static map from absolute directory to Git, so the same directory gets the same object and
 * closeAll closes them all. Operations that can be expected to fail in normal use return a Result
 * or ValueResult carrying a message built by failure, while setup steps throw ProgramError. Remote
 * work always goes to the remote named origin, and merge, resetAndCheckout and resetAndPull start
 * by checking out a branch, so they leave that branch checked out.
 */
package im.common.git;

import im.common.Ensure;
import im.common.ProgramError;
import im.common.Result;
import im.common.ValueResult;
import im.common.io.Filename;
import im.common.testing.TemporaryDirectory;
import im.common.testing.TestBase;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.eclipse.jgit.api.CheckoutCommand;
import org.eclipse.jgit.api.CreateBranchCommand;
import org.eclipse.jgit.api.MergeResult;
import org.eclipse.jgit.api.PullResult;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.junit.Test;

/**
 * A git repository with its working tree, worked on through JGit.
 */
public class Git {
    /** A branch and the commit it is at */
    public static class BranchRef {
        /**
         * The short branch name, such as master, without the refs/heads/ prefix.
         */
        public final String branch;
        /**
         * The full hex id of the commit the branch pointed to when this was built.
         */
        public final String ref;

        public BranchRef(String branch, String ref) {
            this.branch = branch;
            this.ref = ref;
        }

        @Override
        public String toString() {
            return branch + " at " + ref;
        }
    }

    /** A commit, as git log shows it */
    public static class LogEntry {
        public final String commit;
        public final String author;
        public final String message;

        /**
         * The author is kept in JGit's external form, name and email with time and zone, and the
         * message is trimmed of surrounding blank lines.
         */
        private LogEntry(RevCommit commit) {
            this.commit = commit.name();
            this.author = commit.getAuthorIdent().toExternalString();
            this.message = commit.getFullMessage().trim();
        }

        @Override
        public String toString() {
            return "commit " + commit + "\nAuthor: " + author + "\n" + message;
        }
    }

    public static class Tests extends TestBase {
        /**
         * Builds an origin with a shadow branch, clones it, adds b.txt on origin's master, pulls
         * it and merges it into shadow; then commits different b.txt contents on both local
         * branches so the second merge must conflict.
         */
        @Test
        public void testPullAndMergeIntoShadow() {
            TemporaryDirectory dir = tempDir();
            Git origin = Git.init(dir.slash("origin"));
            dir.slash("origin").slash("a.txt").write("a");
            origin.commitEverything("a");
            origin.createBranch("shadow");
            Git local = Git.clone(dir.slash("origin").value(), dir.slash("local"));
            dir.slash("origin").slash("b.txt").write("b");
            String b = origin.commitEverything("b");

            // The clone is on master, so pull gives master's new ref, which must be the commit
            // just made on origin.
            assertEquals(b, local.pull("master").value().ref);
            assertSuccess(local.checkoutBranch("shadow", false));
            assertSuccess(local.merge("master", "shadow"));
            assertTrue("the shadow has master's change", dir.slash("local").slash("b.txt").exists());

            dir.slash("local").slash("b.txt").write("the shadow's b");
            local.commitEverything("the shadow's b");
            local.checkoutBranch("master");
            dir.slash("local").slash("b.txt").write("master's b");
            local.commitEverything("master's b");
            assertTrue("a conflict fails the merge", local.merge("master", "shadow").failed());
        }
    }

    /**
     * Keyed by absolute normalized path, so "repo" and "./repo" share one entry; guarded by
     * synchronizing on the map itself.
     */
    private static final Map<File, Git> _opened = new HashMap<>();

    public static Git init(Filename directory) {
        try {
            // The initial branch is named master explicitly so later code can rely on that name.
            return created(directory, org.eclipse.jgit.api.Git.init().setDirectory(directory.asFile()).setInitialBranch("master").call());
        } catch (Exception theException) {
            throw ProgramError.insteadOf(theException, "Failed to create a repository in %s", directory);
        }
    }

    public static Git clone(String url, Filename directory) {
        try {
            return created(directory, org.eclipse.jgit.api.Git.cloneRepository().setURI(url).setDirectory(directory.asFile()).call());
        } catch (Exception theException) {
            throw ProgramError.insteadOf(theException, "Failed to clone %s into %s", url, directory);
        }
    }

    /**
     * The lookup and the opening are two separate steps; remember stores the new Git under the key
     * and closes any Git already stored there.
     */
    public static Git open(Filename directory) {
        synchronized (_opened) {
            Git git = _opened.get(key(directory));
            if (git != null) {
                return git;
            }
        }
        try {
            return remember(directory, org.eclipse.jgit.api.Git.open(directory.asFile()));
        } catch (IOException theException) {
            throw ProgramError.insteadOf(theException, "Failed to open the repository in %s", directory);
        }
    }

    /**
     * Close every repository opened so far.
     */
    public static void closeAll() {
        // Clearing the map means a later open reads the repository from disk again.
        synchronized (_opened) {
            for (Git git : _opened.values()) {
                git._git.close();
            }
            _opened.clear();
        }
    }

    private static File key(Filename directory) {
        // toAbsolute normalizes, so relative paths and paths with . or .. give the same key as the
        // plain absolute path.
        return directory.toAbsolute().asFile();
    }

    // new and cloned repositories keep line endings as they are
    private static Git created(Filename directory, org.eclipse.jgit.api.Git jgit) {
        Git git = remember(directory, jgit);
        // Written to the repository's own config file through setConfig, so it lasts beyond this
        // object.
        git.setConfig("core.autocrlf", "false");
        return git;
    }

    private static Git remember(Filename directory, org.eclipse.jgit.api.Git jgit) {
        Git git = new Git(jgit);
        synchronized (_opened) {
            // A directory that is initialized or cloned again replaces the old entry; the old JGit
            // handle is closed so it is not left open.
            Git previous = _opened.put(key(directory), git);
            if (previous != null) {
                previous._git.close();
            }
        }
        return git;
    }

    /**
     * The JGit handle that runs commands; closed by closeAll or when another Git for the same
     * directory replaces it.
     */
    private final org.eclipse.jgit.api.Git _git;
    /**
     * The repository under _git, used for refs, resolving ids and config.
     */
    private final Repository _repository;

    private Git(org.eclipse.jgit.api.Git git) {
        _git = git;
        _repository = git.getRepository();
    }

    /**
     * An unset key gives null, which never equals expected, so it fails with "null" in the
     * message.
     */
    public void assertConfig(String key, String expected) {
        String actual = getConfigNullable(key);
        if (!expected.equals(actual)) {
            throw ProgramError.withMessage("The git setting %s of %s is %s, not %s", key, root(), actual, expected);
        }
    }

    public ValueResult<BranchRef> checkoutBranch(String branch) {
        return checkoutBranch(branch, false);
    }

    /**
     * Check out the branch, creating it from origin's where there is no local one; forced drops local changes.
     */
    public ValueResult<BranchRef> checkoutBranch(String branch, boolean forced) {
        // Any error, such as a missing origin branch to create from, becomes a failed result
        // rather than an exception.
        try {
            CheckoutCommand checkout = _git.checkout().setName(branch).setForced(forced);
            // A local branch is found by its exact ref refs/heads/NAME; only when it is missing is
            // it created from origin/NAME and set to track it.
            if (_repository.exactRef(Constants.R_HEADS + branch) == null) {
                checkout.setCreateBranch(true).setStartPoint("origin/" + branch).setUpstreamMode(CreateBranchCommand.SetupUpstreamMode.TRACK);
            }
            checkout.call();
            // Reads the branch back after checkout so the result carries the commit it now points
            // at.
            return branchRef(branch);
        } catch (Exception theException) {
            return failure("git checkout " + branch, theException);
        }
    }

    /**
     * Add, remove and commit every change in the working tree; gives the new commit's id.
     */
    public String commitEverything(String message) {
        try {
            // Adding "." stages new and changed files under the root.
            _git.add().addFilepattern(".").call();
            // setAll(true) also stages tracked files that were deleted, so the commit takes every
            // change; the result is the new commit's hex id.
            return Ensure.notNull(_git.commit().setAll(true).setMessage(message).call().name());
        } catch (Exception theException) {
            throw ProgramError.insteadOf(theException, "Failed to commit in %s", root());
        }
    }

    /**
     * The commit throws on failure, while the push reports failure in the result.
     */
    public ValueResult<BranchRef> commitEverythingAndPush(String branch, String message) {
        commitEverything(message);
        return push(branch);
    }

    public void createBranch(String branch) {
        try {
            _git.branchCreate().setName(branch).call();
        } catch (Exception theException) {
            throw ProgramError.insteadOf(theException, "Failed to create branch %s in %s", branch, root());
        }
    }

    /**
     * A setting such as core.autocrlf or branch.master.remote, or null where it isn't set.
     */
    @Nullable
    public String getConfigNullable(String key) {
        // For example "core.autocrlf" reads section core, no subsection, name autocrlf.
        String[] parts = splitKey(key);
        return _repository.getConfig().getString(parts[0], parts[1], parts[2]);
    }

    public ValueResult<LogEntry> gitLogTop() {
        try {
            // Takes only the newest commit reachable from HEAD; an empty history makes next()
            // throw, which becomes a failed result.
            return Result.success(new LogEntry(_git.log().setMaxCount(1).call().iterator().next()));
        } catch (Exception theException) {
            return failure("git log", theException);
        }
    }

    /**
     * Merge the local branch from into the branch to, which is left checked out; gives the resulting commit.
     */
    public ValueResult<String> merge(String from, String to) {
        // The target is checked out without force, so local changes that block the checkout fail
        // the merge before it starts.
        ValueResult<BranchRef> checkout = checkoutBranch(to);
        if (checkout.failed()) {
            return Result.failure(checkout.errorMessage());
        }
        try {
            // Merges the local branch ref from, not origin's, into whatever is now checked out.
            MergeResult result = _git.merge().include(_repository.exactRef(Constants.R_HEADS + from)).call();
            // A conflict is not an exception but an unsuccessful status, so it is reported here
            // with JGit's description of the result.
            if (!result.getMergeStatus().isSuccessful()) {
                return Result.failure("git merge " + from + " into " + to + ": " + result);
            }
            // The new head is the merge commit, or the commit moved to in a fast-forward.
            return Result.success(result.getNewHead().name());
        } catch (Exception theException) {
            return failure("git merge " + from + " into " + to, theException);
        }
    }

    /**
     * Fetch from origin and merge its branch into the branch checked out.
     */
    public ValueResult<BranchRef> pull(String branch) {
        try {
            // Only the remote branch name is set; what is fetched is merged into the branch that
            // is checked out, whichever that is.
            PullResult result = _git.pull().setRemote("origin").setRemoteBranchName(branch).call();
            if (!result.isSuccessful()) {
                return Result.failure("git pull " + branch + ": " + result);
            }
            // Reports the checked-out branch, so pulling master while shadow is checked out gives
            // shadow's new ref.
            return branchRef(Ensure.notNull(_repository.getBranch()));
        } catch (Exception theException) {
            return failure("git pull " + branch, theException);
        }
    }

    public ValueResult<BranchRef> push(String branch) {
        // The same ref name on both sides and no leading +, so origin refuses anything that is not
        // a fast-forward.
        String ref = Constants.R_HEADS + branch;
        Result pushed = pushRefSpec(ref + ":" + ref);
        // On success the ref comes from the local branch, which is what was pushed.
        return pushed.failed() ? Result.<BranchRef>failure(pushed.errorMessage()) : branchRef(branch);
    }

    /**
     * The branches of origin, as they are there now, with the commits they are at.
     */
    public Map<String, String> remoteReferences() {
        // Asks origin directly rather than reading the fetched origin/ refs, so it needs origin to
        // be reachable and throws if not.
        try {
            Map<String, String> result = new HashMap<>();
            for (Ref ref : _git.lsRemote().setRemote("origin").setHeads(true).call()) {
                // shortenRefName turns refs/heads/master into master, so keys are plain branch
                // names and values are hex commit ids.
                result.put(Repository.shortenRefName(ref.getName()), ref.getObjectId().name());
            }
            return result;
        } catch (Exception theException) {
            throw ProgramError.insteadOf(theException, "Failed to list the branches of origin of %s", root());
        }
    }

    /**
     * Drop local changes and check out the branch as it is here.
     */
    public Result resetAndCheckout(String branch) {
        try {
            // Drops changes to tracked files on the current branch before switching.
            resetHard(Constants.HEAD);
            ValueResult<BranchRef> checkout = checkoutBranch(branch, true);
            if (checkout.failed()) {
                return checkout;
            }
            // After the forced checkout, resetting again brings index and tracked files exactly to
            // the branch's commit; untracked files stay, as git reset --hard leaves them.
            resetHard(Constants.HEAD);
            return Result.success();
        } catch (Exception theException) {
            return failure("git reset " + branch, theException);
        }
    }

    /**
     * Drop local changes and bring the branch to where it is on origin.
     */
    public ValueResult<BranchRef> resetAndPull(String branch) {
        try {
            // Fetching first updates origin/ refs, so both the checkout's start point and the
            // later reset use origin's current commits.
            _git.fetch().setRemote("origin").call();
            // The reset and forced checkout discard local work so that switching branches cannot
            // fail on it.
            resetHard(Constants.HEAD);
            ValueResult<BranchRef> checkout = checkoutBranch(branch, true);
            if (checkout.failed()) {
                return checkout;
            }
            // Moves the local branch itself to origin's commit, dropping any local commits not on
            // origin.
            resetHard("origin/" + branch);
            return branchRef(branch);
        } catch (Exception theException) {
            return failure("git pull " + branch, theException);
        }
    }

    public Filename root() {
        // The working tree's path, so a bare repository would have nothing to give here.
        return Filename.from(Ensure.notNull(_repository.getWorkTree().getPath()));
    }

    /**
     * Splits the key like getConfigNullable, then saves at once so the value is on disk before
     * returning.
     */
    public void setConfig(String key, String value) {
        String[] parts = splitKey(key);
        StoredConfig config = _repository.getConfig();
        config.setString(parts[0], parts[1], parts[2], value);
        try {
            config.save();
        } catch (IOException theException) {
            throw ProgramError.insteadOf(theException, "Failed to save the setting %s of %s", key, root());
        }
    }

    /**
     * Make the other repository this one's origin.
     */
    public void setRemoteAs(Git other) {
        setConfig("remote.origin.url", other.root().asUrlString());
    }

    /**
     * Tag the commit and push the tag to origin; forced replaces a tag of that name.
     */
    public Result tagAndPush(String tag, String commitRef, String message, boolean forced) {
        try (RevWalk walk = new RevWalk(_repository)) {
            // commitRef is parsed with ObjectId.fromString rather than resolved, so it has to be a
            // commit id in hex, not a branch or tag name.
            RevCommit commit = walk.parseCommit(ObjectId.fromString(commitRef));
            // An annotated tag; with forced a tag of that name is moved, otherwise an existing tag
            // makes this fail.
            _git.tag().setName(tag).setObjectId(commit).setMessage(message).setAnnotated(true).setForceUpdate(forced).call();
        } catch (Exception theException) {
            return failure("git tag " + tag, theException);
        }
        String ref = Constants.R_TAGS + tag;
        // A leading + in the refspec lets origin replace its tag too; without it origin refuses to
        // move an existing tag.
        return pushRefSpec((forced ? "+" : "") + ref + ":" + ref);
    }

    @Override
    public String toString() {
        return "git repository " + root();
    }

    /**
     * Resolves refs/heads/NAME only, so a remote branch or tag of that name does not count.
     */
    private ValueResult<BranchRef> branchRef(String branch) {
        ObjectId id;
        try {
            id = _repository.resolve(Constants.R_HEADS + branch);
        } catch (IOException theException) {
            return failure("git rev-parse " + branch, theException);
        }
        // resolve gives null rather than throwing when the ref does not exist.
        if (id == null) {
            return Result.failure("There is no branch " + branch + " in " + root());
        }
        return Result.success(new BranchRef(branch, id.name()));
    }

    /**
     * Messages read like "git pull master failed in /path: " followed by the exception's text.
     */
    private <T> ValueResult<T> failure(String what, Exception theException) {
        return Result.failure(what + " failed in " + root() + ": " + theException);
    }

    private Result pushRefSpec(String refSpec) {
        try {
            // Every update of every push result is checked, and the first one that was refused is
            // the one reported.
            for (PushResult result : _git.push().setRemote("origin").setRefSpecs(new RefSpec(refSpec)).call()) {
                for (RemoteRefUpdate update : result.getRemoteUpdates()) {
                    RemoteRefUpdate.Status status = update.getStatus();
                    // Only OK and UP_TO_DATE count as success; a status such as a rejected
                    // non-fast-forward fails with the remote's message.
                    if (status != RemoteRefUpdate.Status.OK && status != RemoteRefUpdate.Status.UP_TO_DATE) {
                        return Result.failure("git push " + refSpec + " was refused: " + status + " " + update.getMessage());
                    }
                }
            }
            return Result.success();
        } catch (Exception theException) {
            return failure("git push " + refSpec, theException);
        }
    }

    /**
     * Hard mode moves the current branch to ref and overwrites the index and tracked files.
     */
    private void resetHard(String ref) throws Exception {
        _git.reset().setMode(ResetCommand.ResetType.HARD).setRef(ref).call();
    }

    // section, subsection (or null), name
    private static String[] splitKey(String key) {
        // For "branch.master.remote", first is 6 and last is 13.
        int first = key.indexOf('.');
        int last = key.lastIndexOf('.');
        if (first < 0) {
            throw ProgramError.withMessage("The git setting %s has no section", key);
        }
        // "branch.master.remote" gives branch, master, remote; "core.autocrlf" has first == last
        // and gives core, null, autocrlf; "a.b.c.d" gives a, b.c, d, so the subsection keeps any
        // inner dots.
        return new String[] { key.substring(0, first), first == last ? null : key.substring(first + 1, last), key.substring(last + 1) };
    }
}
