/*
 * Receives a repository push notification as a POST body of the form "payload=<json>" and turns it
 * into one call on a RepositoryNotificationHandler. handle decodes the JSON into PostData, which
 * declares only the three values used: the pushed ref, the head commit's id and the repository
 * URL. The ref loses its "refs/heads/" prefix to become a branch name, the URL becomes a
 * RepositoryLocation through RepositoryLocation.github, and on success the connection gets a
 * success Result. Any failure while decoding or notifying is logged and rethrown to the caller.
 * The nested Tests feed a sample push payload both through handle with a fake connection and
 * straight through Json.decode.
 */
package im.apps.cycles.ui;

import im.apps.cycles.business.RepositoryNotificationHandler;
import im.common.Result;
import im.common.StringEx;
import im.common.git.RepositoryLocation;
import im.common.json.Json;
import im.common.logs.Log;
import im.common.logs.Logger;
import im.common.rest.RestConnection;
import im.common.rest.RestConnectionFake;
import im.common.rest.RestHandler;
import im.common.rest.RestResult;
import im.common.testing.TestBase;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

/**
 * Receives a notification from github when repositories are changed.
 */
public class GithubWebHookCommand implements RestHandler {
    private final Logger _log = Log.loggerFor("rest");
    /**
     * Receives one notifyCommit call for each webhook that decodes successfully; it is fixed at
     * creation.
     */
    private final RepositoryNotificationHandler _repositoryNotificationHandler;

    private GithubWebHookCommand(RepositoryNotificationHandler repositoryNotificationHandler) {
        _repositoryNotificationHandler = repositoryNotificationHandler;
    }

    public static GithubWebHookCommand create(RepositoryNotificationHandler repositoryNotificationHandler) {
        return new GithubWebHookCommand(repositoryNotificationHandler);
    }

    public static class Tests extends TestBase {
        /**
         * Sample push notification; only ref, head_commit.id and repository.url are read, and
         * every other key must be tolerated by the decoder.
         */
        private final String payload = "{\r\n" +
                "   \"ref\":\"refs/heads/feature\",\r\n" +
                "   \"after\":\"7fa80a2387f64469d8c44640fa8704d460436800\",\r\n" +
                "   \"before\":\"3f0a7c7f78b0209415d88daaedb9cb002a2a4a03\",\r\n" +
                "   \"created\":false,\r\n" +
                "   \"deleted\":false,\r\n" +
                "   \"forced\":false,\r\n" +
                "   \"compare\":\"https://github.com/ExampleOrg/java/compare/3f0a7c7f78b0...7fa80a2387f6\",\r\n" +
                "   \"commits\":[\r\n" +
                "      {\r\n" +
                "         \"id\":\"7fa80a2387f64469d8c44640fa8704d460436800\",\r\n" +
                "         \"distinct\":true,\r\n" +
                "         \"message\":\"Set autocrlf false on new and cloned repositories.\",\r\n" +
                "         \"timestamp\":\"2013-07-08T21:41:07-07:00\",\r\n" +
                "         \"url\":\"https://github.com/ExampleOrg/java/commit/7fa80a2387f64469d8c44640fa8704d460436800\",\r\n" +
                "         \"author\":{\r\n" +
                "            \"name\":\"Sample Developer\",\r\n" +
                "            \"email\":\"developer@exampleorg.example\",\r\n" +
                "            \"username\":\"sampledev\"\r\n" +
                "         },\r\n" +
                "         \"committer\":{\r\n" +
                "            \"name\":\"Sample Developer\",\r\n" +
                "            \"email\":\"developer@exampleorg.example\",\r\n" +
                "            \"username\":\"sampledev\"\r\n" +
                "         },\r\n" +
                "         \"added\":[\r\n" +
                "\r\n" +
                "         ],\r\n" +
                "         \"removed\":[\r\n" +
                "\r\n" +
                "         ],\r\n" +
                "         \"modified\":[\r\n" +
                "            \"src/im/common/git/Git.java\"\r\n" +
                "         ]\r\n" +
                "      }\r\n" +
                "   ],\r\n" +
                "   \"head_commit\":{\r\n" +
                "      \"id\":\"7fa80a2387f64469d8c44640fa8704d460436800\",\r\n" +
                "      \"distinct\":true,\r\n" +
                "      \"message\":\"Set autocrlf false on new and cloned repositories.\",\r\n" +
                "      \"timestamp\":\"2013-07-08T21:41:07-07:00\",\r\n" +
                "      \"url\":\"https://github.com/ExampleOrg/java/commit/7fa80a2387f64469d8c44640fa8704d460436800\",\r\n" +
                "      \"author\":{\r\n" +
                "         \"name\":\"Sample Developer\",\r\n" +
                "         \"email\":\"developer@exampleorg.example\",\r\n" +
                "         \"username\":\"sampledev\"\r\n" +
                "      },\r\n" +
                "      \"committer\":{\r\n" +
                "         \"name\":\"Sample Developer\",\r\n" +
                "         \"email\":\"developer@exampleorg.example\",\r\n" +
                "         \"username\":\"sampledev\"\r\n" +
                "      },\r\n" +
                "      \"added\":[\r\n" +
                "\r\n" +
                "      ],\r\n" +
                "      \"removed\":[\r\n" +
                "\r\n" +
                "      ],\r\n" +
                "      \"modified\":[\r\n" +
                "         \"src/im/common/git/Git.java\"\r\n" +
                "      ]\r\n" +
                "   },\r\n" +
                "   \"repository\":{\r\n" +
                "      \"id\":10750029,\r\n" +
                "      \"name\":\"java\",\r\n" +
                "      \"url\":\"https://github.com/ExampleOrg/java\",\r\n" +
                "      \"description\":\"Our Java software\",\r\n" +
                "      \"watchers\":0,\r\n" +
                "      \"stargazers\":0,\r\n" +
                "      \"forks\":0,\r\n" +
                "      \"fork\":false,\r\n" +
                "      \"size\":18760,\r\n" +
                "      \"owner\":{\r\n" +
                "         \"name\":\"ExampleOrg\",\r\n" +
                "         \"email\":\"github@exampleorg.example\"\r\n" +
                "      },\r\n" +
                "      \"private\":true,\r\n" +
                "      \"open_issues\":0,\r\n" +
                "      \"has_issues\":true,\r\n" +
                "      \"has_downloads\":true,\r\n" +
                "      \"has_wiki\":true,\r\n" +
                "      \"language\":\"Java\",\r\n" +
                "      \"created_at\":1371513356,\r\n" +
                "      \"pushed_at\":1373344870,\r\n" +
                "      \"master_branch\":\"master\"\r\n" +
                "   },\r\n" +
                "   \"pusher\":{\r\n" +
                "      \"name\":\"ExampleOrg\",\r\n" +
                "      \"email\":\"github@exampleorg.example\"\r\n" +
                "   }\r\n" +
                "}";

        @Test public void
        testCommand() {
            // Set inside the handler callback so the test fails if handle returns without ever
            // calling notifyCommit.
            final AtomicBoolean fired = new AtomicBoolean();
            GithubWebHookCommand command = new GithubWebHookCommand(new RepositoryNotificationHandler() {
                @Override
                public void notifyCommit(RepositoryLocation repositoryUrl, String branch, String headCommitRef) {
                    // RepositoryLocation.github is expected to use the one repository URL for both
                    // fetching and pushing.
                    assertEquals("https://github.com/ExampleOrg/java", repositoryUrl.fetchUrl);
                    assertEquals("https://github.com/ExampleOrg/java", repositoryUrl.pushUrl);
                    // "refs/heads/feature" reaches the handler as "feature" once the prefix is
                    // stripped.
                    assertEquals("feature", branch);
                    assertEquals("7fa80a2387f64469d8c44640fa8704d460436800", headCommitRef);
                    fired.set(true);
                }
            });
            // The body is prefixed with "payload=" because handle strips that prefix before
            // decoding the JSON.
            command.handle(RestConnectionFake.create("http://cycles/notify", "payload=" + payload));
            assertTrue(fired.get());
        }

        @Test public void
        testReadJson() {
            // Decoding the full payload into PostData relies on Json.decode filling only the
            // declared fields and skipping the many other keys.
            PostData postData = Json.decode(payload, PostData.class);
            assertEquals("refs/heads/feature", postData.ref);
            assertEquals("7fa80a2387f64469d8c44640fa8704d460436800", postData.head_commit.id);
            assertEquals("https://github.com/ExampleOrg/java", postData.repository.url);
            // Pins the exact toString format that handle writes into its log line.
            assertEquals("PostData {" + "url " + "https://github.com/ExampleOrg/java" + ", ref " + "refs/heads/feature" + ", commit " + "7fa80a2387f64469d8c44640fa8704d460436800" + "}", postData.toString());
        }
    }

    @Override
    public RestResult handle(RestConnection connection) {
        // The raw URL and POST body are logged before decoding so a payload that fails to parse
        // can still be seen in the log.
        _log.info("Got " + connection.url() + " with " + connection.post());
        try {
            // Everything after "payload=" is decoded as JSON into PostData; a body in another
            // shape fails here and takes the catch path below.
            PostData postData = connection.post().decodeJson("payload=", PostData.class);
            _log.info("Github webhook for: " + postData);

            // Example: ref "refs/heads/feature" gives branch "feature"; a ref without that prefix
            // is passed through as it stands. A payload lacking repository or head_commit fails
            // here with an exception instead of notifying.
            _repositoryNotificationHandler.notifyCommit(RepositoryLocation.github(postData.repository.url), StringEx.removePrefix(postData.ref, "refs/heads/"), postData.head_commit.id);
            // A success Result is sent only after notifyCommit returns, so an exception from the
            // handler also takes the catch path.
            return connection.sendResult(Result.success());
        } catch (Throwable t) {
            _log.error(t, "failed to parse POST data");
            // The catch parameter is rethrown unchanged, so the caller sees the original error
            // after it is logged; Java's precise rethrow lets this compile without a throws clause
            // because the try block throws no checked exceptions.
            throw t;
        }
    }

    /**
     * Holds the only three payload values this handler reads; its field names mirror the payload
     * keys, as testReadJson shows head_commit.id and repository.url being filled.
     */
    private static class PostData {
        public Commit head_commit;
        public String ref;
        public Repository repository;

        private PostData(String ref, Commit head_commit, Repository repository) {
            this.ref = ref;
            this.head_commit = head_commit;
            this.repository = repository;
        }

        /**
         * Only the commit id is kept; it starts as an empty string until decoding fills it.
         */
        public static class Commit {
            public String id = "";
        }

        /**
         * Only the repository URL is kept; it is what RepositoryLocation.github receives.
         */
        public static class Repository {
            public String url = "";
        }

        /**
         * Requires repository and head_commit to be set, since both are dereferenced to build the
         * log text.
         */
        public @Override String toString() {
            return "PostData {" + "url " + repository.url + ", ref " + ref + ", commit " + head_commit.id + "}";
        }
    }
}
