// Stand-in for the Didomi consent SDK, written for this project.
package io.didomi.sdk.functionalinterfaces;

public interface DidomiCallable {
    void call() throws Exception;
}
