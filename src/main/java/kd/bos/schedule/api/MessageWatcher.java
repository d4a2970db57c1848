/*
 * Watches incoming scheduler messages of a mode.
 */
package kd.bos.schedule.api;

public interface MessageWatcher {
}
