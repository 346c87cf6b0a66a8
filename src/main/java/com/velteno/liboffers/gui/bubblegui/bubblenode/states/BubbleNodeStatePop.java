/*
 * Plays the bubble pop. parseProperties builds a one-shot emitter description, and enter adds that
 * emitter at the node's position and then broadcasts "activateoffer" with the node's hash code.
 * Leaving the state broadcasts "offerActivationTransactionEnd" with the same hash code, so the two
 * messages bracket the state's lifetime. update returns null every frame, so the state never
 * chooses a successor itself. parseProperties must run before enter, because the emitter data map
 * is created there.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;

import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.gui.ui.scenenodes.emitternode.EmitterNode;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.utils.DeviceUtils;

import java.util.HashMap;

public class BubbleNodeStatePop extends BubbleNodeStateImpl {

    private String emitterClassName;
    private HashMap<String, Object> emitterData;
    private Offer offer;

    public BubbleNodeStatePop(SceneNode owner)
    {
        super(owner);
    }

    public void parseProperties(HashMap<String, Object> properties)
    {
        // Prepare emitter properties which will be internally specified
        this.emitterData = new HashMap<String, Object>(2);
        HashMap<String, Object> objectProperties = new HashMap<String, Object>(2);
        
        // Parse external properties
    	this.emitterClassName = (String)properties.get("emitterClassName");
    	
    	// A missing or empty emitter class name aborts setup with IllegalStateException and leaves
    	// the emitter data map empty.
    	if (this.emitterClassName == null || this.emitterClassName.length() == 0) {
    		throw new IllegalStateException("Unable to obtain emitter class");
    	}

    	Object image = properties.get("popSplashImage");
    	// The splash image is passed on only when it is a String; any other value is dropped
    	// without notice.
    	if (image != null && image instanceof String) {
            objectProperties.put("image", image);
    	}
        objectProperties.put("identifier", "POP");
        objectProperties.put("duration", 0.35f);
        objectProperties.put("speed", 0.0f);
        float multiplicationScale = 100f;
        float density = 1.0f;
        if (owner() != null) {
            density = DeviceUtils.contentScaleFactor(owner().getContext());
        }
        // The 100-unit splash size scales with display density, e.g. a density of 3 gives 300 on
        // both axes; without an owner the density stays 1.
        multiplicationScale = multiplicationScale * density;
        objectProperties.put("scaleX", multiplicationScale);
        objectProperties.put("scaleY", multiplicationScale);
        objectProperties.put("targetAlphaMult", 0.0f);
        objectProperties.put("scaleFactor", 1.03f);

        if (properties.containsKey("parentview")) {
        	ViewGroup view = (ViewGroup)properties.get("parentview");
            objectProperties.put("parentview", view);
        }

        this.emitterData.put("objectProperties", objectProperties);
        // With both object caps at 1 this describes a single splash, emitted at a rate of 1000 per
        // second within a 2 second emitter lifetime.
        this.emitterData.put("duration", 2.0f);
        this.emitterData.put("numberOfObjectsToEmitPerSecond", 1000.0f);
        this.emitterData.put("maximumNumberOfObjectsActive", 1);
        this.emitterData.put("maximumNumberOfObjectsToEmit", 1);
        float radius = 1.0f;
        if (owner() != null) {
            radius = owner().radius();
        }
        this.emitterData.put("diameter", 2f * radius);
        this.emitterData.put("type", EmitterNode.EmitterType.ET_POINT);

    }

	public void enter()
	{
        createPopAudioEffect();

        createEmitterNode();

        // Post out notifications from state.
        postActivateOfferNotification();
    }

    private void createPopAudioEffect() {
    }

    private void createEmitterNode()
    {
        SceneNode owner = owner();
        if (owner != null) {
            // Position, rotation and scale are read at entry, so the splash appears where the node
            // is when it pops; no delegate is passed, so this state keeps no reference to the
            // created emitter.
            this.emitterData.put("position", owner.position());
            this.emitterData.put("rotation", owner.rotation());
            this.emitterData.put("scale", owner.scale());

            // Started emission. Add the emitter to the scene graph.
            Scenegraph.getInstance().createNode(this.emitterClassName, true, this.emitterData, owner.getContext());
        }
    }

    private void postActivateOfferNotification()
    {
        SceneNode owner = owner();
        if (owner != null) {

            // Send Broadcast message
            Intent intent = new Intent("activateoffer");

            // Add owner hash code to intent object.
            intent.putExtra("ownerhashcode", owner.hashCode());

            LocalBroadcastManager.getInstance(owner.getContext()).sendBroadcast(intent);
        }
    }

    private void postPopTransactionEndNotification()
    {
        // No end notification is sent if the owner was collected before exit.
        SceneNode owner = owner();
        if (owner != null) {

            // Send Broadcast message
            Intent intent = new Intent("offerActivationTransactionEnd");

            // Add owner hash code to intent object.
            intent.putExtra("ownerhashcode", owner.hashCode());
            LocalBroadcastManager.getInstance(owner.getContext()).sendBroadcast(intent);
        }
    }

    public String update(double timestep, double nominalTimestepFactor) {
        return null;
    }
	
	public void exit()
	{
        postPopTransactionEndNotification();
	}

    public void setOffer(Offer offer) {
        this.offer = offer;
    }
}
