/*
 * Holds the two URLs of a repository, one to fetch from and one to push to, as an immutable value
 * compared by both. The one-argument factory uses the same URL for both, and toString shows a
 * single URL when they are equal.
 */
package im.common.git;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Where a repository is fetched from and pushed to.
 */
public class RepositoryLocation {
    public static RepositoryLocation github(String url) {
        return github(url, url);
    }

    public static RepositoryLocation github(String fetchUrl, String pushUrl) {
        return new RepositoryLocation(fetchUrl, pushUrl);
    }

    public final String fetchUrl;
    public final String pushUrl;

    private RepositoryLocation(String fetchUrl, String pushUrl) {
        this.fetchUrl = fetchUrl;
        this.pushUrl = pushUrl;
    }

    @Override
    public boolean equals(@Nullable Object other) {
        if (!(other instanceof RepositoryLocation)) {
            return false;
        }
        RepositoryLocation location = (RepositoryLocation) other;
        // Two locations are equal only when both URLs match, so the same fetch URL with a
        // different push URL is another location.
        return fetchUrl.equals(location.fetchUrl) && pushUrl.equals(location.pushUrl);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fetchUrl, pushUrl);
    }

    @Override
    public String toString() {
        // For example fetch A and push B print as "A (push B)".
        return fetchUrl.equals(pushUrl) ? fetchUrl : fetchUrl + " (push " + pushUrl + ")";
    }
}
