/*
 * Declares an empty final class with no state or behaviour.
 */
package tv.fennerio.preview;

public final class B24MessagingService$$ExternalSyntheticBackport0 {}
