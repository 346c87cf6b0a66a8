package com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours;

import com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours.states.IconTransitionFadeStateFade;
import com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours.states.IconTransitionFadeStateIdle;
import com.velteno.liboffers.gui.misc.Behaviour;
import com.velteno.liboffers.gui.misc.StateMachine;

import java.util.HashMap;

/**
 * BubbleNodeBehaviourIconTransitionFade - applies a fade transition to the icon according to the FadeType
 */
public class BubbleNodeBehaviourIconTransitionFade implements Behaviour {
    private final StateMachine stateMachine;

    /**
     * Constructor
     * @param interval  The interval between IdleState
     * @param owner     The owner of the object (should be BubbleNodeOpenGLImpl)
     * @param type      The type of fade
     */
    public BubbleNodeBehaviourIconTransitionFade(double interval, Object owner, IconTransitionFadeStateFade.FadeType type) {
        // A two-state machine that starts in "idle". The interval goes to the idle state and the
        // fade type goes to the fade state.
        stateMachine = new StateMachine();

        IconTransitionFadeStateIdle idleState = new IconTransitionFadeStateIdle(interval, owner);
        stateMachine.addState(idleState, "idle");

        IconTransitionFadeStateFade fadeState = new IconTransitionFadeStateFade(owner, type);
        stateMachine.addState(fadeState, "fade");

        stateMachine.setState("idle");
    }

    /**
     * Nothing is read here. Unlike the pulse behaviour, the data is not passed on to the state
     * machine, so the states are set only by the constructor arguments.
     */
    @Override
    public void parseProperties(HashMap<String, Object> initialisationData) {

    }

    @Override
    public void update(double updateIntervalMs, double fpsMultiplier, Object owner) {
        // Advances on every update because there is no enabled flag. The owner argument is unused;
        // the states keep the owner given at construction.
        stateMachine.updateState(updateIntervalMs,fpsMultiplier);
    }
}
