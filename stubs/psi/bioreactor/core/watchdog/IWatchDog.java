// Stand-in for the host's psi.bioreactor.core.watchdog.IWatchDog: notifies the users (by e-mail in the host).
package psi.bioreactor.core.watchdog;

public interface IWatchDog {

    void notifyUser(String category, WatchDogEventType type, String message);
}
