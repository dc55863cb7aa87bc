/*
 * Subject side of an observer relationship for match processing: observers attach, detach and
 * receive state or cycle notifications.
 */
package com.pelnelio.fr.core;

public interface MatchObservable {

    /**
     * Observer attachment
     * @param observer
     */
    void addObserver(MatchObserver observer);

    void removeObserver(MatchObserver observer);

    void notifyStateChange();

    void notifyMatchCycleComplete(long thisTime);
}
