/*
 * Contract for one IP lookup source, identified by name.
 */
package app.guard;

import java.io.IOException;

public interface Provider {
    String name();

    ProviderResult lookup(String ip) throws IOException, InterruptedException;
}
