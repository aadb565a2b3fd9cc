// Stand-in for the Didomi consent SDK, written for this project.
package io.didomi.sdk.events;

public class PreferencesClickPurposeAgreeEvent {
}
