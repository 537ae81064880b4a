/*
 * Declares an empty final class in the UI package with no members.
 */
package cz.garlelia.ui;

public final class SmsForwardingActivity$$ExternalSyntheticBackport0 {
}
