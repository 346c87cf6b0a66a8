/*
 * Holds named states and runs at most one at a time. setState exits the current state and enters
 * the target, and updateState lets the current state name its successor on each call. Touch and
 * gesture events go only to the current state, and only if it implements the matching interface.
 * parseProperties instead reaches every stored state.
 */
package com.velteno.liboffers.gui.misc;

import android.view.MotionEvent;
import android.view.View;

import com.velteno.liboffers.gui.interaction.TouchEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureRecognizer;

import java.util.HashMap;

public class StateMachine implements TouchEvents, GestureEvents{

    /**
     * Keyed by id. A null currentStateId means no state is active.
     */
    private final HashMap<String, State> states = new HashMap<>(2);
    private String currentStateId;

    public void parseProperties(HashMap<String,Object> properties){

        for (State state : states.values()){
            state.parseProperties(properties);
        }

    }

    /**
     * Replacing the current state's id swaps the object without calling exit on the old one or
     * enter on the new one.
     */
    public void addState(State state, String stateId){

        // only add a valid state with a non-empty id; an existing state with that id is replaced
        if(state != null && stateId != null && stateId.length() > 0) {
            states.put(stateId, state);
        }
    }

    /**
     * Removing the current state clears currentStateId without calling its exit().
     */
    public void removeStateWithId(String stateId){
        states.remove(stateId);

        // stateId must be non-null here, since equals is called on it; comparing this way round
        // tolerates a null currentStateId.
        if (stateId.equals( currentStateId )){
            currentStateId = null;
        }
    }

    public void removeAllStates(){
        states.clear();
        currentStateId = null;
    }

    /**
     * Unknown ids change nothing. Example: current "a", setState("b") calls a.exit(), then
     * b.enter(), then stores "b"; setState("b") again exits and re-enters it.
     */
    public void setState(String newStateId){
        State nextState = states.get(newStateId);

        if (nextState != null){
            if (currentStateId != null){
                State current = states.get(currentStateId);
                current.exit();
            }

            nextState.enter();
            currentStateId = newStateId;
        }
    }

    public void updateState(double elapsed, double nominal){
        if (currentStateId != null){

            State current = states.get( this.currentStateId );
            // A null return keeps the current state; any other id goes through setState, so an
            // unknown one is ignored.
            String nextStateId = current.update(elapsed,nominal);

            if (nextStateId != null){
                setState(nextStateId);
            }
        }
    }

    public void shutdown(){
        // With no current state, get(null) finds nothing because addState never stores a null key,
        // so exit is skipped.
        State current = states.get(currentStateId);
        if (current != null){
            current.exit();
        }
        currentStateId = null;
    }


    @Override
    public void gestureRecognized(GestureRecognizer gesture) {
        // Same lookup as shutdown: with no current state, or one not implementing the interface,
        // the event is dropped.
        State current = states.get(currentStateId);

        if (current != null && current instanceof GestureEvents){
            GestureEvents gestureEventsTarget = (GestureEvents) current;
            gestureEventsTarget.gestureRecognized(gesture);
        }
    }


    @Override
    public void touchesBegan(MotionEvent event, View view) {
        State current = states.get(currentStateId);

        if (current != null && current instanceof TouchEvents){
            TouchEvents touchEventTarget = (TouchEvents)current;
            touchEventTarget.touchesBegan(event,view);
        }
    }

    @Override
    public void touchesMoved(MotionEvent event, View view) {
        State current = states.get(currentStateId);

        if (current != null && current instanceof TouchEvents){
            TouchEvents touchEventsTarget = (TouchEvents)current;
            touchEventsTarget.touchesMoved( event, view );
        }
    }

    @Override
    public void touchesCancelled(MotionEvent event, View view) {
        State current = states.get(currentStateId);

        if (current != null && current instanceof TouchEvents){
            TouchEvents touchEventsTarget = (TouchEvents)current;
            touchEventsTarget.touchesCancelled( event, view );
        }
    }

    @Override
    public void touchesEnded(MotionEvent event, View view) {
        State current = states.get(currentStateId);

        if (current != null && current instanceof TouchEvents){
            TouchEvents touchEventsTarget = (TouchEvents)current;
            touchEventsTarget.touchesEnded( event, view );
        }
    }

}
