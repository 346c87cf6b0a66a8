package com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours;

import com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours.states.IconPulseStateIdle;
import com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours.states.IconPulseStateScale;
import com.velteno.liboffers.gui.misc.Behaviour;
import com.velteno.liboffers.gui.misc.State;
import com.velteno.liboffers.gui.misc.StateMachine;
import com.velteno.liboffers.utils.OffersLog;

import java.util.HashMap;

/**
 * Bubble Node Icon Pulse behaviour creates a timed pulse for the icon, if the behaviour is enabled.
 */
public class BubbleNodeBehaviourIconPulse implements Behaviour {

    /**
     * Starts false and stays false unless the initialisation data turns it on.
     */
    private boolean enabled;                //!< True if the pulse is enabled
    private final StateMachine stateMachine;

    /**
     * Constructor - needs the timing and owner
     * @param interval The update interval
     * @param owner The owner, should be BubbleNodeOpenGLImpl
     */
    public BubbleNodeBehaviourIconPulse(final double interval, final Object owner) {
        stateMachine = new StateMachine();

        // Add a state where it's idle...
        final State idle = new IconPulseStateIdle(interval, owner);
        // The names given here are the ones setState looks up, so they must match.
        stateMachine.addState(idle, "idle");

        // Define a state where it pulsates the scale
        final State scale = new IconPulseStateScale(owner);
        stateMachine.addState(scale, "pulse");

        stateMachine.setState("idle");  // Start off in the idle state

        enabled = false;
    }

    /**
     * Reads whether the pulse is enabled from the initialisation data and passes the data on to the state machine
     *
     * @param initData The initialisation data
     */
    @Override
    public void parseProperties(final HashMap<String, Object> initData) {
        // If the key is missing, the pulse stays disabled. A non-Boolean value throws
        // ClassCastException, and a null value throws NullPointerException when unboxed.
        if(initData.containsKey("cornerPulseIconEnabled")) {
            enabled = (Boolean) initData.get("cornerPulseIconEnabled");
        } else {
            OffersLog.w("Offers", "WARNING: No pulse icon option found in initialisation data - using default value");
        }

        // The states receive the data whether or not the pulse key was present.
        stateMachine.parseProperties(initData);
    }


    /**
     * Update performs all the state management for the the icon pulse. If there is no pulse to be made, nothing is done.
     * @param updateIntervalMs The update time increment
     * @param fpsMultiplier The FPS multiplier
     * @param owner The owner object, not needed for this behaviour
     */
    @Override
    public void update(double updateIntervalMs, double fpsMultiplier, Object owner) {
        // While disabled, the state machine does not advance, so the idle timing is paused rather
        // than reset.
        if(enabled) {
            stateMachine.updateState(updateIntervalMs, fpsMultiplier);
        }
    }
}
