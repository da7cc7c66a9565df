// Stand-in for the host's psi.bioreactor.core.communication.message.DataProcessor: turns a transport's data into messages.
package psi.bioreactor.core.communication.message;

public interface DataProcessor {
}
