// Stand-in for the host's psi.bioreactor.core.watchdog.WatchDogEventType: the severity of a user notification.
package psi.bioreactor.core.watchdog;

public enum WatchDogEventType {
    INFO, WARNING, SEVERE
}
