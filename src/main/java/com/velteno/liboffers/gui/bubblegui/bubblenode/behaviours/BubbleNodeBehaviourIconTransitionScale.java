/*
 * Runs an icon scale transition as a two-state machine: an idle state built with the interval and
 * a scale state registered under the name "transition", both given the same owner. Each update
 * forwards the timing to the machine, which acts on its current state.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours;

import com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours.states.IconTransitionScaleStateIdle;
import com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours.states.IconTransitionScaleStateScale;
import com.velteno.liboffers.gui.misc.Behaviour;
import com.velteno.liboffers.gui.misc.State;
import com.velteno.liboffers.gui.misc.StateMachine;

import java.util.HashMap;

public class BubbleNodeBehaviourIconTransitionScale implements Behaviour {
    private final StateMachine stateMachine;

    public BubbleNodeBehaviourIconTransitionScale(double interval, Object owner) {
        stateMachine = new StateMachine();

        State idleState = new IconTransitionScaleStateIdle(interval, owner);
        stateMachine.addState(idleState, "idle");

        State scaleState = new IconTransitionScaleStateScale(owner);
        stateMachine.addState(scaleState, "transition");

        stateMachine.setState("idle");
    }

    @Override
    public void parseProperties(HashMap<String, Object> initialisationData) {

    }

    /**
     * The owner argument is ignored here, because the states already hold the owner passed to the
     * constructor.
     */
    @Override
    public void update(double updateIntervalMs, double fpsMultiplier, Object owner) {
        stateMachine.updateState(updateIntervalMs,fpsMultiplier);
    }
}
