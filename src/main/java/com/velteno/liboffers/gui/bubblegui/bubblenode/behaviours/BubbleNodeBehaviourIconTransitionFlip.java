/*
 * Runs an icon flip transition as a two-state machine: an idle state built with the interval and a
 * flip state, both given the same owner. Each update forwards the timing to the machine, which
 * acts on whichever state is current.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours;

import com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours.states.IconTransitionFlipStateFlip;
import com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours.states.IconTransitionFlipStateIdle;
import com.velteno.liboffers.gui.misc.Behaviour;
import com.velteno.liboffers.gui.misc.StateMachine;

import java.util.HashMap;

public class BubbleNodeBehaviourIconTransitionFlip implements Behaviour {
    private final StateMachine stateMachine;

    public BubbleNodeBehaviourIconTransitionFlip(double interval, Object owner) {
        stateMachine = new StateMachine();

        IconTransitionFlipStateIdle idleState = new IconTransitionFlipStateIdle(interval, owner);
        stateMachine.addState(idleState, "idle");

        IconTransitionFlipStateFlip flipState = new IconTransitionFlipStateFlip(owner);
        stateMachine.addState(flipState, "flip");

        // Starts in the state registered as "idle", and setState is called only after both states
        // have been added.
        stateMachine.setState("idle");
    }

    @Override
    public void parseProperties(HashMap<String, Object> initialisationData) {

    }

    @Override
    public void update(double updateIntervalMs, double fpsMultiplier, Object owner) {
        stateMachine.updateState(updateIntervalMs,fpsMultiplier);
    }
}
