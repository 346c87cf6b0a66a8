package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.velteno.liboffers.gui.bubblegui.bubblenode.BubbleNode;
import com.velteno.liboffers.gui.interaction.TouchEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureRecognizer;
import com.velteno.liboffers.gui.interaction.gestures.PanGestureRecognizer;
import com.velteno.liboffers.gui.interaction.gestures.TapGestureRecognizer;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.utils.DeviceUtils;

import java.util.HashMap;
import java.util.Random;

/**
 * State for a bubble floating over the screen. It drifts along its direction with a wobble, turns
 * now and then, bounces off the screen edges and eases its speed back to the node's target speed.
 * A tap pops it, a drag moves and throws it, and a bubble that ends up wholly off the screen
 * closes. dismiss() sends it off to the right.
 */
public class BubbleNodeStateFloating extends BubbleNodeStateImpl implements GestureEvents, TouchEvents
{
    // Wobble: amplitude in points, frequency in radians per second
    private float wobbleXAmplitude;
    private float wobbleXFrequency;
    private float wobbleYAmplitude;
    private float wobbleYFrequency;

    /**
     * Fraction of the difference to the target speed kept per nominal frame.
     */
    private float speedDampen;

    // Turns of up to angleChange degrees either way, every angleChangeTime seconds
    private boolean angleChangeEnabled;
    private float angleChange;
    private float angleChangeTime;

    private final Random random = new Random();

    private double wobbleTime;
    private PointF lastWobble;
    private double angleChangeTimer;

    private String nextState;
    private volatile boolean dismissRequested;

    // Touch data
    private boolean touching;
    private boolean moved;
    private PointF lastTranslation;
    private boolean invertedXAxis;

    public BubbleNodeStateFloating(SceneNode owner)
    {
        super(owner);
        speedDampen = 0.9f;
    }

    /**
     * Reads the floating* keys; a missing key keeps its current value. Values must be numbers
     * (floatingAngleChangeEnabled a Boolean).
     */
    public void parseProperties(HashMap<String, Object> properties)
    {
        wobbleXAmplitude = floatProperty(properties, "floatingWobbleXAmplitude", wobbleXAmplitude);
        wobbleXFrequency = floatProperty(properties, "floatingWobbleXFrequency", wobbleXFrequency);
        wobbleYAmplitude = floatProperty(properties, "floatingWobbleYAmplitude", wobbleYAmplitude);
        wobbleYFrequency = floatProperty(properties, "floatingWobbleYFrequency", wobbleYFrequency);

        speedDampen = floatProperty(properties, "floatingSpeedDampen", speedDampen);

        if (properties.containsKey("floatingAngleChangeEnabled")) {
            angleChangeEnabled = (Boolean) properties.get("floatingAngleChangeEnabled");
        }
        angleChange = floatProperty(properties, "floatingAngleChange", angleChange);
        angleChangeTime = floatProperty(properties, "floatingAngleChangeTime", angleChangeTime);
    }

    private static float floatProperty(HashMap<String, Object> properties, String key, float currentValue)
    {
        Object value = properties.get(key);
        if (value instanceof Number) {
            return ((Number) value).floatValue();
        }
        return currentValue;
    }

    public void enter()
    {
        nextState = null;
        dismissRequested = false;
        touching = false;
        moved = false;

        wobbleTime = 0.0;
        lastWobble = new PointF(0.0f, 0.0f);
        angleChangeTimer = 0.0;

        // Floating bubbles push each other apart.
        SceneNode owner = owner();
        if (owner != null) {
            owner.setCollisionEnabled(true);
        }
    }

    public void exit()
    {
        SceneNode owner = owner();
        if (owner != null) {
            owner.setCollisionEnabled(false);
        }
    }

    /**
     * Asks the bubble to swipe off to the right at its next update. Ignored unless it is
     * floating, since enter() clears it.
     */
    public void dismiss()
    {
        dismissRequested = true;
    }

    public String update(double timestep, double nominalTimestepFactor)
    {
        final SceneNode owner = owner();
        if (owner == null) {
            return null;
        }

        if (dismissRequested) {
            return "swipeoffright";
        }

        if (nextState != null) {
            return nextState;
        }

        // A bubble being dragged follows the finger only.
        if (touching) {
            return null;
        }

        // Ease back towards the target speed
        float targetSpeed = ((BubbleNode) owner).targetSpeed();
        float speed = targetSpeed + (owner.speed() - targetSpeed) * (float) Math.pow(speedDampen, nominalTimestepFactor);
        owner.setSpeed(speed);

        // Turn now and then
        if (angleChangeEnabled) {
            angleChangeTimer += timestep;
            if (angleChangeTimer > angleChangeTime) {
                angleChangeTimer = 0.0;

                double radians = Math.toRadians(angleChange * ((random.nextFloat() * 2.0f) - 1.0f));
                PointF direction = owner.direction();
                float x = (float) ((direction.x * Math.cos(radians)) - (direction.y * Math.sin(radians)));
                float y = (float) ((direction.x * Math.sin(radians)) + (direction.y * Math.cos(radians)));
                owner.setDirection(new PointF(x, y));
            }
        }

        // Drift along the velocity plus the change in the wobble, scaled for the screen size
        wobbleTime += timestep;
        PointF wobble = new PointF((float) (wobbleXAmplitude * Math.sin(wobbleTime * wobbleXFrequency)),
                                   (float) (wobbleYAmplitude * Math.sin(wobbleTime * wobbleYFrequency)));

        PointF position = owner.position();
        PointF velocity = owner.velocity();
        PointF deviceScreenScaleFactor = DeviceUtils.nominalScreenSizeScaleFactorsComparedToiOS(owner.getContext());
        float xpos = position.x + (((velocity.x * (float) timestep) + (wobble.x - lastWobble.x)) * deviceScreenScaleFactor.x);
        float ypos = position.y + (((velocity.y * (float) timestep) + (wobble.y - lastWobble.y)) * deviceScreenScaleFactor.y);
        lastWobble = wobble;

        RectF bounds = DeviceUtils.screenbounds(owner.getContext());
        float radius = owner.radius();

        // Wholly off the screen (thrown off it): close
        if (xpos + radius < 0 || xpos - radius > bounds.width() || ypos + radius < 0 || ypos - radius > bounds.height()) {
            return "close";
        }

        // Bounce off the edges it is moving into
        PointF direction = owner.direction();
        boolean bounced = false;
        if ((xpos - radius < 0 && direction.x < 0) || (xpos + radius > bounds.width() && direction.x > 0)) {
            direction.x = -direction.x;
            bounced = true;
        }
        if ((ypos - radius < 0 && direction.y < 0) || (ypos + radius > bounds.height() && direction.y > 0)) {
            direction.y = -direction.y;
            bounced = true;
        }
        if (bounced) {
            owner.setDirection(direction);
        }

        owner.setPosition(new PointF(xpos, ypos));

        return null;
    }

    /**
     * A tap pops the bubble. A pan moves it by the pan's step.
     */
    public void gestureRecognized(GestureRecognizer gestureRecognizer)
    {
        if (gestureRecognizer instanceof TapGestureRecognizer) {
            nextState = "pop";
        }
        else if (gestureRecognizer instanceof PanGestureRecognizer)
        {
            moved = true;
            PanGestureRecognizer panGestureRecognizer = (PanGestureRecognizer) gestureRecognizer;
            PointF delta = panGestureRecognizer.getDelta();
            PointF translation = new PointF(delta.x, delta.y);

            if (invertedXAxis) translation.x = -translation.x;

            lastTranslation = translation;

            SceneNode owner = owner();
            if (owner != null) {
                PointF position = owner.position();
                owner.setPosition(new PointF(position.x + translation.x, position.y + translation.y));
            }
        }
    }

    public void touchesBegan(MotionEvent motionEvent, View view)
    {
        touching = true;
        moved = false;
    }

    public void touchesMoved(MotionEvent motionEvent, View view)
    {
    }

    public void touchesCancelled(MotionEvent motionEvent, View view)
    {
        touching = false;
    }

    /**
     * After a drag the bubble is thrown along the last step, at 30 times its length per second
     * (at most the speed limit), like a bubble dragged out of its corner.
     */
    public void touchesEnded(MotionEvent motionEvent, View view)
    {
        touching = false;

        SceneNode owner = owner();
        if (moved && owner != null && lastTranslation != null) {
            owner.setDirection(lastTranslation);
            owner.setSpeed(Math.min(lastTranslation.length() * 30f, BubbleNode.BUBBLE_SPEED_LIMIT_MAX));
        }
        moved = false;
    }

    public void setInvertedXAxis(boolean invertedXAxis) {
        this.invertedXAxis = invertedXAxis;
    }
}
