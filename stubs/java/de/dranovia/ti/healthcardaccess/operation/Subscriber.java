// Replacement for the health card library's result subscriber (de.dranovia.ti healthcardaccess).
package de.dranovia.ti.healthcardaccess.operation;

public interface Subscriber<T> {

    void onSuccess(T value);

    void onError(Throwable t);
}
