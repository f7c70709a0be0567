/*
 * The host activity's lifecycle for observers of it: the activity reports each event, and every
 * LifecycleEventObserver added gets it.
 */
package com.syvonix.lib.applet.main.host;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the state by hand and delivers only to LifecycleEventObserver instances. An observer added
 * late gets no catch-up events for states already reached; it only hears events reported after it
 * was added.
 */
class HostLifecycle extends Lifecycle {
    private final LifecycleOwner owner;
    /**
     * Copy-on-write lets an observer add or remove observers inside onStateChanged without
     * breaking the loop in handleLifecycleEvent, which keeps iterating the list as it was when the
     * loop began.
     */
    private final List<LifecycleEventObserver> observers = new CopyOnWriteArrayList<>();
    private State state = State.INITIALIZED;

    HostLifecycle(LifecycleOwner owner) {
        this.owner = owner;
    }

    @Override
    public void addObserver(LifecycleObserver observer) {
        if (observer instanceof LifecycleEventObserver) {
            observers.add((LifecycleEventObserver) observer);
        }
    }

    @Override
    public void removeObserver(LifecycleObserver observer) {
        observers.remove(observer);
    }

    @Override
    public State getCurrentState() {
        return state;
    }

    void handleLifecycleEvent(Event event) {
        // The state is stored before observers run, so getCurrentState inside onStateChanged
        // already gives the target state, e.g. ON_PAUSE gives STARTED.
        state = event.getTargetState();
        for (LifecycleEventObserver observer : observers) {
            observer.onStateChanged(owner, event);
        }
    }
}
