/*
 * Maps projects to local git working copies, cloning from the fetch URL when the target directory
 * is missing and otherwise opening it and asserting its configuration. The local directory comes
 * from the project's own location, then the trunk remote's localDir, then a subdirectory named
 * after the project id under the root. A null or empty push URL falls back to the fetch URL, and a
 * separate pushurl setting is written only when the two differ. The nested Tests cover a clone
 * followed by a reopen, and opening an existing mirror.
 */
package im.apps.cycles.business;

import im.apps.cycles.data.Project;
import im.apps.cycles.testing.CyclesTestBase;
import im.common.Ensure;
import im.common.ProgramError;
import im.common.StringEx;
import im.common.git.Git;
import im.common.io.Filename;
import im.common.testing.TemporaryDirectory;

import org.junit.Test;

public class Repositories {
  public static class Tests extends CyclesTestBase {
    @Test
    public void testCloneWhereThereIsNoLocalRepository() {
      TemporaryDirectory dir = tempDir();
      Filename origin = dir.slash("origin");
      Git.init(origin).commitEverything("first");
      Filename local = dir.slash("local").slash("project");
      Repositories repositories = Repositories.create(dir.slash("local"));

      // The local directory does not exist yet, so this call clones, and because the push URL
      // differs from the origin path it is written to the config.
      Git git = repositories.getOrCreate("project", origin.value(), "git://push.example/project.git", local);
      assertEquals("git://push.example/project.git", git.getConfigNullable("remote.origin.pushurl"));
      // the second time it is opened, and its settings are checked
      repositories.getOrCreate("project", origin.value(), "git://push.example/project.git", local);
    }

    @Test
    public void testLocalMirrorWithoutAPushUrl() {
      TemporaryDirectory dir = tempDir();
      Filename origin = dir.slash("origin");
      Git.init(origin).commitEverything("first");
      Filename mirror = dir.slash("mirror");
      Git.clone(origin.value(), mirror);

      // The mirror is opened in place; its null push URL falls back to the fetch URL, so the
      // pushurl check passes with no pushurl configured.
      Git git = Repositories.create(dir.slash("local")).localMirrorOf(new Project.RemoteRepository(origin.value(), null, mirror.value()));
      assertEquals(mirror.value(), git.root().value());
    }
  }

  public static Repositories create(Filename localRepositoryRoot) { return new Repositories(localRepositoryRoot);}
  
  private final Filename _localRepositoryRoot;
  
  private Repositories(Filename localRepositoryRoot) {
    _localRepositoryRoot = localRepositoryRoot.ensureDirectory(); 
  }


  private Git createNew(Filename localRepositoryDir, String fetchUrl, String pushUrl) { 
    Git git = Git.clone(fetchUrl, localRepositoryDir);
    // When both URLs are equal no pushurl key is written, which getExisting accepts because it
    // treats a missing key as the expected value.
    if(!pushUrl.equals(fetchUrl)) { git.setConfig("remote.origin.pushurl", pushUrl); }
    return git;
  }
  
  private Git getExisting(Filename localRepositoryDir, String fetchUrl, String pushUrl) {
    // Reopening checks the settings a clone tracking master on origin carries, so a directory
    // cloned from another URL or set up differently fails here instead of being used.
    Git git = Git.open(localRepositoryDir.ensureDirectory());
    git.assertConfig("branch.master.remote", "origin");
    git.assertConfig("branch.master.merge",  "refs/heads/master");
    git.assertConfig("remote.origin.fetch",  "+refs/heads/*:refs/remotes/origin/*");
    git.assertConfig("remote.origin.url",    fetchUrl);
    git.assertConfig("core.autocrlf",        "false");
    // A missing pushurl defaults to the expected push URL, so a repository created with equal URLs
    // passes; a configured but different pushurl throws.
    String configuredPushUrl = StringEx.denull(git.getConfigNullable("remote.origin.pushurl"), pushUrl);
    if(!pushUrl.equals(configuredPushUrl)) { throw ProgramError.withMessage("pushurl is " + configuredPushUrl + " not " + pushUrl); }
    return git;
  }
  
  
  
  
  public Git getOrCreate(Project project) {
    Ensure.notNull("project.id", project.id);
    Ensure.notNull("project.trunk", project.trunk);
    Ensure.notNull("project.trunk.remoteRepository", project.trunk.remoteRepository);
    String fetchUrl = Ensure.notNull("project.trunk.remoteRepository.fetchUrl", project.trunk.remoteRepository.fetchUrl);
    String pushUrl  = StringEx.deNullOrEmpty(project.trunk.remoteRepository.pushUrl, fetchUrl);
    // The project's own location wins, then the remote's localDir, then a subdirectory named by
    // project.id under the root.
    Filename location =
      project.localRepositoryLocation != null    ? Filename.from(project.localRepositoryLocation)
      : project.trunk.remoteRepository.localDir != null ? Filename.from(project.trunk.remoteRepository.localDir) 
      :                                                   _localRepositoryRoot.slash(project.id);
    return getOrCreate(project.id, fetchUrl, pushUrl, location);
  }
  
  
  
  
  
  public Git getOrCreate(String subdirName, String remoteUrl) {
    // Uses one URL for both fetch and push, so no separate pushurl is configured.
    return getOrCreate(subdirName, remoteUrl, remoteUrl, _localRepositoryRoot.slash(subdirName));
  }
  public Git getOrCreate(String subdirName, String fetchUrl, String pushUrl, Filename localRepositoryDir) {
    // Existence alone decides between opening and cloning; an existing directory is never
    // recloned, only validated.
    if(localRepositoryDir.exists()) {
      return getExisting(localRepositoryDir, fetchUrl, pushUrl);
    }else{
      return createNew(localRepositoryDir, fetchUrl, pushUrl);
    }
  }
    
  public Git localMirrorOf(Project.RemoteRepository remoteRepository) {
    String localName = remoteRepository.localDir;
    // Only an existing directory is accepted as a mirror; this method opens and validates it but
    // never clones.
    if(localName == null) { throw ProgramError.withMessage("don't support the local dir being null yet"); }
    Filename localPath = Filename.from(localName);
    if(!localPath.exists())  { throw ProgramError.withMessage("don't support creating directories, and " + localPath + " doesn't exist"); }
    return getExisting(localPath, remoteRepository.fetchUrl, StringEx.deNullOrEmpty(remoteRepository.pushUrl, remoteRepository.fetchUrl));  
  }
}
