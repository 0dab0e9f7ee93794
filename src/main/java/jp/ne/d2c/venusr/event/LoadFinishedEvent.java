/*
 * Field-less marker; a receiver can act only on its type.
 */
package jp.ne.d2c.venusr.event;

public class LoadFinishedEvent {
}
