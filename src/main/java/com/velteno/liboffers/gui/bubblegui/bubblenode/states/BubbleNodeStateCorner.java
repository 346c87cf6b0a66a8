/*
 * Holds a bubble parked in a screen corner: it pulses the icon, wobbles the node's scale and runs
 * a highlight emitter beside it until touch input picks a release state. parseProperties must run
 * first, because it builds the emitter description and the corner offset. enter then resets the
 * transition data, records the base scale and asks the scene graph for the emitter, which comes
 * back through OnNodeAdded. Taps, pans and touch ends only set nextState, and update returns it on
 * the next frame after advancing the behaviours and the wobble. exit broadcasts "shownextoffer"
 * and sends the emitter a zero duration.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import android.content.Intent;
import android.graphics.PointF;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.gui.bubblegui.bubblenode.BubbleNode;
import com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours.BubbleNodeBehaviourIconPulse;
import com.velteno.liboffers.gui.interaction.TouchEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureRecognizer;
import com.velteno.liboffers.gui.interaction.gestures.PanGestureRecognizer;
import com.velteno.liboffers.gui.interaction.gestures.TapGestureRecognizer;
import com.velteno.liboffers.gui.misc.Behaviour;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.gui.ui.scenegraph.ScenegraphDelegate;
import com.velteno.liboffers.gui.ui.scenenodes.emitternode.EmitterNode;
import com.velteno.liboffers.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BubbleNodeStateCorner extends BubbleNodeStateImpl implements GestureEvents, TouchEvents, ScenegraphDelegate
{
	/**
	 * Set by the gesture and touch callbacks and returned from update; null keeps the node in this
	 * state.
	 */
	private String nextState;
    private final float scaleCompensation = 1;
	
	// For the size wobble
    private PointF originalScale;
    /**
     * Wobble phase, advanced by the nominal timestep factor on each update.
     */
    private float counter;
    /**
     * Blend weight toward the wobble target, reset to 0.1 on entry.
     */
    private float lerp;
    
    // Touch data
    private PointF lastTranslation;
    
    // Emitter
    private String emitterClassName;
    private HashMap<String, Object> emitterData;
    private SceneNode emitter;
    /**
     * Negates vertical pan deltas and flips the sign of the emitter's vertical offset.
     */
    private boolean invertedYAxis = false;
	private boolean invertedXAxis;
    /**
     * True once a pan has been recognised since entry; it decides between the two release states
     * when the touch ends.
     */
    private boolean moved = false;
    /**
     * Emitter offset from the node centre, computed from the corner in parseProperties; it stays 0
     * if no owner was available at that time.
     */
    private float emitterOffsetX = 0f;
    private float emitterOffsetY = 0f;

    // Behaviours to accelerate code clarity and behaviour reuse.
    private final List<Behaviour> behaviours;

    public BubbleNodeStateCorner(SceneNode owner)
    {
        super(owner);

        // Initialize behaviours with owning node.
        this.behaviours = new ArrayList<Behaviour>(2);
        this.behaviours.add(new BubbleNodeBehaviourIconPulse(5.0, owner));
    }

    public void parseProperties(HashMap<String, Object> properties)
    {
        // Parse external properties
    	this.emitterClassName = (String)properties.get("emitterClassName");
    	
    	// A missing or empty emitter class name aborts setup with IllegalStateException before any
    	// emitter data is built.
    	if (this.emitterClassName == null || this.emitterClassName.length() == 0) {
    		throw new IllegalStateException("Unable to obtain emitter class");
    	}
    	
        // Prepare emitter properties which will be internally specified
        this.emitterData = new HashMap<String, Object>(2);
        HashMap<String, Object> objectProperties = new HashMap<String, Object>(2);
    	String imageName = (String)properties.get("cornerHighlightImage");
    	if (imageName != null) {
            objectProperties.put("image", imageName);
    	}
        objectProperties.put("identifier", "cornerHighlight");
        objectProperties.put("duration", 1f);
        // The 20-unit highlight size scales with display density, e.g. a density of 2 gives 40 on
        // each axis; the density falls back to 1 when the owner is gone.
        float density = 1f;
        if (owner() != null) {
            density = DeviceUtils.contentScaleFactor(owner().getContext());
        }
        objectProperties.put("scaleX", 20f * density);
        objectProperties.put("scaleY", 20f * density);
        objectProperties.put("targetAlphaMult", 0f);
        objectProperties.put("scaleFactor", 1.01f);
        
        final float radians = (float)Math.toRadians(90);
        objectProperties.put("rotateZ", radians);

        HashMap<String, Object> audioProperties = new HashMap<String, Object>(2);
        audioProperties.put("name", "bubble_highlight");
        audioProperties.put("extension", "wav");
        objectProperties.put("audio", audioProperties);
        
        if (properties.containsKey("parentview")) {
        	ViewGroup view = (ViewGroup)properties.get("parentview");
            objectProperties.put("parentview", view);
        }

        this.emitterData.put("objectProperties", objectProperties);

        // Without a "corner" property, the offset is computed for the bottom-right corner.
        OfferSession.OffersCorner corner = OfferSession.OffersCorner.OFFERS_CORNER_BOTTOM_RIGHT;
        if (properties.containsKey("corner")) {
            corner = (OfferSession.OffersCorner)properties.get("corner");
        }
        determineEmitterOffsetFromCorner(corner);

        // A maximal duration keeps the emitter alive for the whole stay; at 0.2 objects per second
        // one highlight is due about every 5 seconds, with at most one active.
        this.emitterData.put("duration", Float.MAX_VALUE);
        this.emitterData.put("numberOfObjectsToEmitPerSecond", 0.2f);
        this.emitterData.put("maximumNumberOfObjectsActive", 1);
        this.emitterData.put("maximumNumberOfObjectsToEmit", 1000);
        float radius = 1f;
        if (owner() != null) {
            radius = owner().radius();
        }
        // The emission diameter matches the node, e.g. radius 40 gives 80; without an owner it
        // falls back to 2.
        this.emitterData.put("diameter", 2f * radius);
        this.emitterData.put("type", EmitterNode.EmitterType.ET_POINT);

        // Provide properties to behaviours list, so they can pull out whatever they need to build their data set.
        for (Behaviour behaviour : this.behaviours)
        {
            // Each behaviour reads whatever keys it needs from the same raw properties map.
            behaviour.parseProperties(properties);
        }
    }

    private void determineEmitterOffsetFromCorner(OfferSession.OffersCorner corner) {

        // 335° is the bottom-right default, which the switch leaves in place.
        float degrees = 335f;
        switch (corner) {
            case OFFERS_CORNER_TOP_LEFT:
                degrees = 155f;
                break;
            case OFFERS_CORNER_BOTTOM_LEFT:
                degrees = 25f;
                break;
            case OFFERS_CORNER_TOP_RIGHT:
                degrees = 205f;
                break;
        }
        final float radians = (float)Math.toRadians(degrees);
        final SceneNode owner = owner();
        if (owner != null) {
            // Sine gives x and cosine gives y at 80% of the radius. E.g. bottom right (335°) with
            // radius 50 gives about (-16.9, 36.3), and top left (155°) gives about (16.9, -36.3).
            this.emitterOffsetX = (float) Math.sin(radians) * owner.radius() * 0.8f;
            this.emitterOffsetY = (float) Math.cos(radians) * owner.radius() * 0.8f;
        }
    }

    /**
     * The begin, move and cancel callbacks do nothing; only touchesEnded picks a transition.
     */
    public void touchesBegan(MotionEvent motionEvent, View view)
    {
        // Just accept the touch.
    }

    public void touchesMoved(MotionEvent motionEvent, View view)
    {
    }

    public void touchesCancelled(MotionEvent motionEvent, View view) {
        // Just accept the end touch.
    }

    public void touchesEnded(MotionEvent motionEvent, View view)
    {
        // A pan during this touch selects the plain release after one more move derived from the
        // last pan step; a touch without a pan selects the velocity release.
        if (moved) {
            // Perform same treatment as pan gesture translation
            // Use delta between previous and current offset properties.
            PointF offset = new PointF(motionEvent.getX(),
                    motionEvent.getY());
            PointF move = new PointF(motionEvent.getX(),
                    motionEvent.getY());

            float dx = (offset.x - move.x);
            float dy = offset.y - move.y;

            if (invertedYAxis) dy = -dy;
            if (invertedXAxis) dx = -dx;

            dx = dx + lastTranslation.x;
            dy = dy + lastTranslation.y;
            dx *= 0.5f;
            dy *= 0.5f;

            PointF translation = new PointF(dx, dy);

            // The position moves by the translation, and the same vector becomes the node's
            // direction, with its length setting the speed.
            updatePositionFromTouchEvent(translation);
            updateDirectionAndSpeedFromTouchEvent(translation);
            nextState = "release";
        } else {
            nextState = "releasewithvelocity";
        }
    }

    public void gestureRecognized(GestureRecognizer gestureRecognizer)
    {
        // A tap chooses the velocity release, and update returns it on the next frame.
        if (gestureRecognizer instanceof TapGestureRecognizer) {
            nextState = "releasewithvelocity";
        }
        else if (gestureRecognizer instanceof PanGestureRecognizer)
        {
            moved = true;
            PanGestureRecognizer panGestureRecognizer = (PanGestureRecognizer)gestureRecognizer;
            // The delta is negated in place on each inverted axis and then kept as
            // lastTranslation, so touchesEnded can reuse the last pan step.
            PointF translation = panGestureRecognizer.getDelta();

            if (invertedYAxis) translation.y = -translation.y;
            if (invertedXAxis) translation.x = -translation.x;

            lastTranslation = translation;
            updatePositionFromTouchEvent(translation);
        }
    }

    public void enter()
    {
        // Clears any transition and pan left from an earlier visit so the state does not leave on
        // its first update, and a tap releases with velocity.
        nextState = null;
        moved = false;

        // Store original scale for later use
        SceneNode owner = owner();
        if (owner != null)
        {
            // Base scale for the wobble; update reads it without a null check, so enter must run
            // before update.
            originalScale = owner.scale();
        }

        counter = 0.0f;
        lerp = 0.1f;

        // Invoke emitterNode creation here if corner state is set.
        createEmitter();
    }

    private void createEmitter()
    {
        final SceneNode owner = owner();
        if (owner != null) {
            // Set position data on particle emitter.
            PointF emitterPosition = new PointF(0.0f, 0.0f);
            // x always adds the offset; y subtracts it when the vertical axis is inverted, which
            // mirrors the emitter about the node centre.
            emitterPosition.x = owner.position().x + emitterOffsetX;
            if (invertedYAxis) {
                emitterPosition.y = owner.position().y - emitterOffsetY;
            } else {
                emitterPosition.y = owner.position().y + emitterOffsetY;
            }

            this.emitterData.put("position", emitterPosition);
            this.emitterData.put("rotation", owner.rotation());
            this.emitterData.put("scale", owner.scale());

            // This state is passed as the delegate, so OnNodeAdded can store the new emitter for
            // exit to stop.
            Scenegraph.getInstance().createNode(this.emitterClassName, true, this.emitterData, owner.getContext(), this);
        }
    }

    public String update(double timestep, double nominalTimestepFactor)
    {
        final SceneNode owner = owner();
        if (owner == null)
        {
            // With the owner gone, only the pending transition is reported.
            return this.nextState;
        }

        // Update all the behaviours first.
        for (Behaviour behaviour : this.behaviours)
        {
            behaviour.update(timestep, nominalTimestepFactor, this);
        }

        // We have to take into account the scale to the size wobble amount.
        float wobbleScaleX = (float)Math.sin(counter * 0.025f) * 5.0f;
        // The two axes wobble at different rates, ±5 horizontally and ±3 vertically around the
        // base scale; e.g. counter 20 gives about +2.40 on x and -1.25 on y.
        float wobbleScaleY = (float)Math.cos(counter * 0.1f) * 3.0f;
        counter += nominalTimestepFactor;
        wobbleScaleX = wobbleScaleX / scaleCompensation;
        wobbleScaleY = wobbleScaleY / scaleCompensation;

        PointF destinationScale = new PointF(originalScale.x + wobbleScaleX,
                                             originalScale.y + wobbleScaleY);
        PointF currentScale = owner.scale();
        float scaleX = currentScale.x + (destinationScale.x - currentScale.x) * lerp;
        float scaleY = currentScale.y + (destinationScale.y - currentScale.y) * lerp;
        // lerp grows 0.1, 0.15, 0.225, 0.34, 0.51, 0.76, 1.14 and then stays at about 1.14, so the
        // node eases into the wobble over the first six frames.
        if (lerp < 0.9f)
        {
            lerp *= 1.5f;
        }
        owner.setScale(new PointF(scaleX, scaleY));

        return this.nextState;
    }

    private void updatePositionFromTouchEvent(PointF translation)
    {
        SceneNode owner = owner();
        if (owner != null)
        {
            PointF currentPos = owner.position();
            float xpos = currentPos.x + translation.x;
            float ypos = currentPos.y + translation.y;

            owner.setPosition(new PointF(xpos, ypos));
        }
    }

    private void updateDirectionAndSpeedFromTouchEvent(PointF translation)
    {
        SceneNode owner = owner();
        if (owner != null)
        {
            owner.setDirection(translation);

            float speed = (float)Math.sqrt((translation.x * translation.x) + (translation.y * translation.y));
            // Speed is 30 times the translation length, then capped; e.g. (3, 4) has length 5 and
            // gives 150 unless the cap is lower.
            speed *= 30f;

            speed = Math.min(speed, BubbleNode.BUBBLE_SPEED_LIMIT_MAX); // Cap it to the speed limit
            owner.setSpeed(speed);
        }
    }

    public void exit()
    {
        final SceneNode owner = owner();
        if (owner != null) {
            // Send Broadcast message
            Intent intent = new Intent("shownextoffer");
            LocalBroadcastManager.getInstance(owner.getContext()).sendBroadcast(intent);
        }

        // The emitter stored by OnNodeAdded gets a message setting its duration to 0, and the
        // reference is dropped so a repeated exit sends nothing more.
        if (emitter != null) {
            HashMap<String, Object> message = new HashMap<String, Object>(1);
            message.put("duration", 0.0f);
            emitter.processMessage(message);
            emitter = null;
        }
    }

    /**
     * Set these before enter if the emitter placement should reflect them; pan handling reads them
     * on each gesture.
     */
    public void setInvertedYAxis(boolean invertedYAxis) {
        this.invertedYAxis = invertedYAxis;
    }
    public void setInvertedXAxis(boolean invertedXAxis) {
        this.invertedXAxis = invertedXAxis;
    }

    @Override
    public void OnNodeAdded(SceneNode node) {
        this.emitter = node;
    }
}
