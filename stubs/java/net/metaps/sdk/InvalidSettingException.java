// Stand-in for the Metaps offer-wall SDK's InvalidSettingException: what Factory.initialize
// throws for settings it cannot use.
package net.metaps.sdk;

public class InvalidSettingException extends Exception {
}
