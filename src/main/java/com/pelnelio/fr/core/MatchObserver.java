package com.pelnelio.fr.core;

/**
 * Both update overloads correspond to the MatchObservable notify methods.
 */
public interface MatchObserver {

    /**
     * Update upon observable state change
     * @param matchState
     */
    void update(MatchState matchState);

    /**
     * Update upon each match cycle
     */
    void update(long thisTime);
}
