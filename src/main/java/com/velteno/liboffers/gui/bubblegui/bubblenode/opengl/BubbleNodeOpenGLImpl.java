package com.velteno.liboffers.gui.bubblegui.bubblenode.opengl;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.gui.bubblegui.bubblenode.BubbleNode;
import com.velteno.liboffers.gui.bubblegui.bubblenode.BubbleNodeBroadcastReceiver;
import com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours.BubbleNodeBehaviourBubbleRotation;
import com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours.BubbleNodeBehaviourIconTransitionFade;
import com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours.BubbleNodeBehaviourIconTransitionFlip;
import com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours.BubbleNodeBehaviourIconTransitionScale;
import com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours.BubbleNodeBehaviourIconTransitionSwitch;
import com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours.states.IconTransitionFadeStateFade;
import com.velteno.liboffers.gui.bubblegui.bubblenode.states.BubbleNodeStateClose;
import com.velteno.liboffers.gui.bubblegui.bubblenode.states.BubbleNodeStateCorner;
import com.velteno.liboffers.gui.bubblegui.bubblenode.states.BubbleNodeStateFadeOff;
import com.velteno.liboffers.gui.bubblegui.bubblenode.states.BubbleNodeStateFloating;
import com.velteno.liboffers.gui.bubblegui.bubblenode.states.BubbleNodeStatePop;
import com.velteno.liboffers.gui.bubblegui.bubblenode.states.BubbleNodeStateRelease;
import com.velteno.liboffers.gui.bubblegui.bubblenode.states.BubbleNodeStateReleaseWithVelocity;
import com.velteno.liboffers.gui.bubblegui.bubblenode.states.BubbleNodeStateSwipeOffRight;
import com.velteno.liboffers.gui.interaction.TouchEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureRecognizer;
import com.velteno.liboffers.gui.misc.Behaviour;
import com.velteno.liboffers.gui.misc.StateMachine;
import com.velteno.liboffers.gui.renderer.Sprite;
import com.velteno.liboffers.gui.renderer.opengl.SpriteArrayOpenGLImpl;
import com.velteno.liboffers.gui.renderer.opengl.SpriteOpenGLImpl;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.gui.ui.scenenodes.emitternode.EmitterNodeOpenGLImpl;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.partnerapi.OfferGuiSession;
import com.velteno.liboffers.partnerapi.OfferGuiTelemetryHandler;
import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.OffersLog;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

/**
 * Bubble Scenegraph Node Implementation using OpenGL
 *
 * A bubble shows one offer: a background sprite, the offer's icon and a reflection over them.
 * After its intro delay it appears at its corner and either waits there to be tapped
 * (tapToRelease) or is released onto the screen at once; a StateMachine drives it from then on.
 * Broadcasts arrive on the main thread; what they change in the scene is applied at the next
 * update, on the render thread.
 */
public class BubbleNodeOpenGLImpl implements SceneNode, BubbleNode, TouchEvents, GestureEvents {

    //-------------------------------------
    //  Public Constants
    //-------------------------------------

    /**
     * Release type sent with "offerreleased" by bubbles released without a corner tap. Corner
     * bubbles send "cornerTap".
     */
    public static final String RELEASE_TYPE_AUTO_RELEASE = "autoRelease";
    public static final String RELEASE_TYPE_CORNER_TAP = "cornerTap";

    //-------------------------------------
    //  Private Constants
    //-------------------------------------

    private static final String LOG_TAG = "OffersBubbleNode";

    /**
     * Seconds each icon is shown before the icon transition moves on to the next image.
     */
    private static final double ICON_TRANSITION_INTERVAL = 3.0;

    //-------------------------------------
    //  Android context
    //-------------------------------------
    private final Context context;

    //-------------------------------------
    //  Private Properties
    //-------------------------------------

    // Offer and the parties told about it
    private Offer offer;
    private Integer offerIndex;
    private WeakReference<OfferGuiSession> guiSession = new WeakReference<OfferGuiSession>(null);
    private OfferGuiTelemetryHandler telemetryHandler;

    // Start
    private boolean tapToRelease;
    private double introDelayTime;
    private double timeWaited;
    private boolean started;
    private boolean displayed;

    // Position, motion, scale and rotation (pixels, y up)
    private PointF position;
    private PointF direction;
    private float speed;
    private float targetSpeed;
    private PointF scale;
    private PointF rotation;
    private float radius;

    // Collision
    private boolean collisionEnabled;
    private boolean allowCollisionChanges;

    // Alpha
    private float alphaMultiplier;

    // Sprites
    private Sprite backgroundSprite;
    private Sprite reflectionSprite;
    private Sprite iconSprite;
    private boolean reflectionsEnabled;

    // Icon
    private float iconScaleFactor;
    private PointF iconScale;
    private PointF originalIconScale;
    private PointF iconOffset;
    private PointF iconRotation;
    private boolean iconScaleLocked;
    private boolean inTransition;
    private int iconIndex;
    private int nextIconIndex;

    // Behaviours
    private Behaviour rotationBehaviour;
    private Behaviour iconTransitionBehaviour;

    // States
    private StateMachine stateMachine;
    private BubbleNodeStateFloating floatingState;

    private BubbleNodeBroadcastReceiver receiver;

    // Set on the main thread, applied at the next update
    private volatile String requestedState;
    private volatile List<Bitmap> updatedImages;
    private volatile boolean leaveScene;

    //-------------------------------------
    //  Construction
    //-------------------------------------
    public BubbleNodeOpenGLImpl(Context context) {
        this.context = context;
        this.position = new PointF();
        this.direction = new PointF(1.0f, 0.0f);
        this.scale = new PointF();
        this.rotation = new PointF();
        this.iconOffset = new PointF();
        this.iconRotation = new PointF();
    }

    //-------------------------------------
    //  Public Implementation of SceneNode
    //-------------------------------------

    /**
     * Reads the offer ("offer", "index"), the parties to tell ("guiSession", "telemetryHandler"),
     * the start ("tapToRelease", "introDelayTime", "corner") and the bubble layout keys of the
     * theme ("image", "reflection", "size", "speed", "iconScale", ...), scaled by
     * "sizeScaleFactor" and "cornerOffsetScaleFactor".
     */
    public void initialise(HashMap<String, Object> initialisationData) {
        OffersLog.d(LOG_TAG, "Bubble Node Initialisation Data: " + initialisationData, false);

        // The states read the same data, plus the emitter class this renderer uses.
        final HashMap<String, Object> properties = new HashMap<String, Object>(initialisationData);
        properties.put("emitterClassName", EmitterNodeOpenGLImpl.class.getName());

        this.offer = (Offer) initialisationData.get("offer");
        this.offerIndex = 0;
        if (initialisationData.get("index") instanceof Integer) {
            this.offerIndex = (Integer) initialisationData.get("index");
        }
        this.guiSession = new WeakReference<OfferGuiSession>((OfferGuiSession) initialisationData.get("guiSession"));
        this.telemetryHandler = (OfferGuiTelemetryHandler) initialisationData.get("telemetryHandler");

        // Only corner-tap bubbles carry the key.
        this.tapToRelease = Boolean.TRUE.equals(initialisationData.get("tapToRelease"));
        this.introDelayTime = floatValue(initialisationData, "introDelayTime", 0.0f);
        this.timeWaited = 0.0;
        this.started = false;
        this.displayed = false;

        OfferSession.OffersCorner corner = OfferSession.OffersCorner.OFFERS_CORNER_BOTTOM_LEFT;
        if (initialisationData.get("corner") != null) {
            corner = (OfferSession.OffersCorner) initialisationData.get("corner");
        }

        // Size: "size" is the diameter in points, so radius 64 at density 1 for the default 128.
        float contentScaleFactor = DeviceUtils.contentScaleFactor(this.context);
        float sizeScaleFactor = floatValue(initialisationData, "sizeScaleFactor", 1.0f);
        this.radius = 0.5f * floatValue(initialisationData, "size", 128.0f) * sizeScaleFactor * contentScaleFactor;
        this.scale = new PointF(this.radius, this.radius);
        this.rotation = new PointF(0.0f, 0.0f);

        this.iconScaleFactor = floatValue(initialisationData, "iconScale", 0.65f);
        this.originalIconScale = new PointF(this.radius * this.iconScaleFactor, this.radius * this.iconScaleFactor);
        this.iconScale = new PointF(this.originalIconScale.x, this.originalIconScale.y);

        // Motion: it waits still at its corner, pointing into the screen at the release angle.
        this.targetSpeed = floatValue(initialisationData, "speed", 30.0f);
        this.speed = 0.0f;
        float cornerOffsetScaleFactor = floatValue(initialisationData, "cornerOffsetScaleFactor", 1.0f);
        this.setPosition(determinePositionFromCorner(corner, cornerOffsetScaleFactor));
        this.setDirection(determineReleaseDirectionFromCorner(corner, floatValue(initialisationData, "releaseAngle", 45.0f)));

        this.allowCollisionChanges = true;
        this.collisionEnabled = false;

        // Sprites
        String backgroundImage = (String) initialisationData.get("image");
        this.backgroundSprite = new SpriteOpenGLImpl(this.context, backgroundImage, backgroundImage, null);

        this.reflectionsEnabled = Boolean.TRUE.equals(initialisationData.get("reflectionsEnabled"));
        String reflectionImage = (String) initialisationData.get("reflection");
        if (this.reflectionsEnabled && reflectionImage != null) {
            this.reflectionSprite = new SpriteOpenGLImpl(this.context, reflectionImage, reflectionImage, null);
        }

        this.alphaMultiplier = 1.0f;
        this.replaceIcon(this.offer.offerImages());

        // Behaviours
        float rotationRateZ = floatValue(initialisationData, "rotationRateZ", 4.0f);
        this.rotationBehaviour = new BubbleNodeBehaviourBubbleRotation((float) Math.toRadians(rotationRateZ));
        this.rotationBehaviour.parseProperties(properties);

        // States
        this.stateMachine = new StateMachine();

        BubbleNodeStateCorner cornerState = new BubbleNodeStateCorner(this);
        // Pan deltas are the previous touch minus the current one in y-down view coordinates, so
        // x is inverted and y already points up.
        cornerState.setInvertedXAxis(true);
        this.stateMachine.addState(cornerState, "corner");

        this.stateMachine.addState(new BubbleNodeStateRelease(this), "release");

        String releaseType = this.tapToRelease ? RELEASE_TYPE_CORNER_TAP : RELEASE_TYPE_AUTO_RELEASE;
        this.stateMachine.addState(new BubbleNodeStateReleaseWithVelocity(this, releaseType), "releasewithvelocity");

        this.floatingState = new BubbleNodeStateFloating(this);
        this.floatingState.setInvertedXAxis(true);
        this.stateMachine.addState(this.floatingState, "floating");

        BubbleNodeStatePop popState = new BubbleNodeStatePop(this);
        popState.setOffer(this.offer);
        this.stateMachine.addState(popState, "pop");

        this.stateMachine.addState(new BubbleNodeStateFadeOff(this), "fadeoff");
        this.stateMachine.addState(new BubbleNodeStateClose(this), "close");
        this.stateMachine.addState(new BubbleNodeStateSwipeOffRight(this), "swipeoffright");

        this.stateMachine.parseProperties(properties);

        this.receiver = new BubbleNodeBroadcastReceiver(this, this.context);

        this.updateMatrices();
    }

    public void shutdown() {
        if (this.receiver != null) {
            this.receiver.shutdown();
            this.receiver = null;
        }

        // Lets the current state end what it started (the corner highlight emitter).
        if (this.stateMachine != null) {
            this.stateMachine.shutdown();
        }

        if (this.backgroundSprite != null) {
            this.backgroundSprite.shutdown();
            this.backgroundSprite = null;
        }

        if (this.reflectionSprite != null) {
            this.reflectionSprite.shutdown();
            this.reflectionSprite = null;
        }

        if (this.iconSprite != null) {
            this.iconSprite.shutdown();
            this.iconSprite = null;
        }
    }

    /**
     * "dismiss": a floating bubble swipes off to the right.
     */
    public void processMessage(HashMap<String, Object> message) {
        OffersLog.d(LOG_TAG, "Bubble Node received message: " + message);
        String identifier = (String) message.get("identifier");
        if ("dismiss".equals(identifier)) {
            this.floatingState.dismiss();
        }
    }

    public void update(double timestep, double timestepFactor) {
        if (this.leaveScene) {
            this.leaveScene = false;
            this.removeFromScene();
            return;
        }

        String state = this.requestedState;
        if (state != null) {
            this.requestedState = null;
            if (!this.started) {
                // Never shown, so it leaves unseen
                this.started = true;
                this.setAlphaMultiplier(0.0f);
            }
            this.stateMachine.setState(state);
        }

        if (!this.started) {
            this.timeWaited += timestep;
            if (this.timeWaited < this.introDelayTime) {
                return;
            }
            this.start();
        }

        List<Bitmap> images = this.updatedImages;
        if (images != null) {
            this.updatedImages = null;
            this.replaceIcon(images);
        }

        this.stateMachine.updateState(timestep, timestepFactor);

        this.rotationBehaviour.update(timestep, timestepFactor, this);
        if (this.iconTransitionBehaviour != null) {
            this.iconTransitionBehaviour.update(timestep, timestepFactor, this);
        }

        this.updateMatrices();
    }

    public void draw(float[] projectionMatrix, boolean forceProjectionUpdate) {
        // Nothing shows before the intro delay has passed.
        if (!this.started) {
            return;
        }

        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        // Background, then the icon, then the reflection over both
        if (this.backgroundSprite != null) {
            this.backgroundSprite.drawWithProjectionMatrix(projectionMatrix, forceProjectionUpdate);
        }
        if (this.iconSprite != null) {
            this.iconSprite.drawWithProjectionMatrix(projectionMatrix, forceProjectionUpdate);
        }
        if (this.reflectionSprite != null) {
            // An icon sprite may leave its own blend function set (an overlay fade uses GL_ONE).
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            this.reflectionSprite.drawWithProjectionMatrix(projectionMatrix, forceProjectionUpdate);
        }
    }

    //-------------------------
    // Hit testing
    //-------------------------

    /**
     * The point is a touch in view coordinates (y down); the node lives in scene coordinates
     * (pixels, y up), so y is flipped with the screen height.
     */
    public boolean hitTest(PointF point) {
        return this.hitTest(point, 0.0f);
    }

    public boolean hitTest(PointF point, float radius) {
        if (!this.started || this.leaveScene) {
            return false;
        }

        float dx = point.x - this.position.x;
        float dy = (DeviceUtils.screenbounds(this.context).height() - point.y) - this.position.y;
        float distance = this.radius + radius;
        return (dx * dx) + (dy * dy) <= distance * distance;
    }

    //-------------------------
    // Physical attributes
    //-------------------------
    public void setPosition(PointF position) { this.position = position; }
    public PointF position() { return this.position; }

    public void setSpeed(float speed) { this.speed = Math.min(speed, BUBBLE_SPEED_LIMIT_MAX); }
    public float speed() { return this.speed; }

    /**
     * Stored with unit length; a zero vector keeps the current direction.
     */
    public void setDirection(PointF direction) {
        float length = direction.length();
        if (length > 0.0f) {
            this.direction = new PointF(direction.x / length, direction.y / length);
        }
    }
    public PointF direction() { return new PointF(this.direction.x, this.direction.y); }

    public PointF velocity() { return new PointF(this.direction.x * this.speed, this.direction.y * this.speed); }

    public void setScale(PointF scale) { this.scale = scale; }
    public PointF scale() { return this.scale; }

    /**
     * x is the turn of the bubble about the screen's z axis, in radians.
     */
    public void setRotation(PointF rotation) { this.rotation = rotation; }
    public PointF rotation() { return this.rotation; }

    // Physical radius
    public float radius() { return this.radius; }

    //-------------------------
    // Collision
    //-------------------------
    public void setCollisionEnabled(boolean collisionEnabled) {
        if (this.allowCollisionChanges) {
            this.collisionEnabled = collisionEnabled;
        }
    }
    public boolean collisionEnabled() { return this.collisionEnabled; }

    public void setAllowCollisionChanges(boolean allowCollisionChanges) { this.allowCollisionChanges = allowCollisionChanges; }
    public boolean allowCollisionChanges() { return this.allowCollisionChanges; }

    //-------------------------
    // Alpha
    //-------------------------
    public void setAlphaMultiplier(float alphaMultiplier) {
        this.alphaMultiplier = alphaMultiplier;
        if (this.backgroundSprite != null) {
            this.backgroundSprite.setAlphaMultiplier(alphaMultiplier);
        }
        if (this.reflectionSprite != null) {
            this.reflectionSprite.setAlphaMultiplier(alphaMultiplier);
        }
        if (this.iconSprite != null) {
            this.iconSprite.setAlphaMultiplier(alphaMultiplier);
        }
    }
    public float alphaMultiplier() { return this.alphaMultiplier; }

    //-------------------------
    // Android context
    //-------------------------
    public Context getContext() { return this.context; }

    //-------------------------
    // Renderer-specific assets
    //-------------------------
    public void recreateAssets() {
        if (this.backgroundSprite != null) {
            this.backgroundSprite.recreate();
        }
        if (this.reflectionSprite != null) {
            this.reflectionSprite.recreate();
        }
        // The icon textures come from bitmaps, so the icon is built again from the offer.
        this.replaceIcon(this.offer.offerImages());
    }

    //-------------------------------------
    //  BubbleNode
    //-------------------------------------

    public void setIconScale(PointF value) { this.iconScale = new PointF(value.x, value.y); }
    public PointF getIconScale() { return new PointF(this.iconScale.x, this.iconScale.y); }

    public float iconScaleFactor() { return this.iconScaleFactor; }

    public void setIconOffset(PointF value) { this.iconOffset = new PointF(value.x, value.y); }

    public float targetSpeed() { return this.targetSpeed; }

    /**
     * Popped: the GUI session activates the offer, telemetry logs it, and the bubble leaves.
     */
    public void activateOffer(Intent intent) {
        if (!this.isOwnEvent(intent)) {
            return;
        }
        OffersLog.d(LOG_TAG, "activateOffer: " + this.offer.getId());

        HashMap<String, Object> data = this.eventData();

        OfferGuiSession session = this.guiSession.get();
        if (session != null) {
            session.activateOfferWithData(this.offer, data);
        }
        if (this.telemetryHandler != null) {
            this.telemetryHandler.offerWasActivatedWithData(this.offer, data);
        }

        this.leaveScene = true;
    }

    public void closeOffer(Intent intent) {
        if (!this.isOwnEvent(intent)) {
            return;
        }
        OffersLog.d(LOG_TAG, "closeOffer: " + this.offer.getId());

        // A bubble removed before it was ever shown is not logged.
        if (this.displayed && this.telemetryHandler != null) {
            this.telemetryHandler.offerWasClosedWithData(this.offer, this.eventData());
        }

        this.leaveScene = true;
    }

    /**
     * Sent to every bubble when the GUI is cleaned up: it fades off and closes.
     */
    public void removeNode(Intent intent) {
        this.requestedState = "fadeoff";
    }

    public void offerReleased(Intent intent) {
        if (!this.isOwnEvent(intent)) {
            return;
        }
        OffersLog.d(LOG_TAG, "offerReleased: " + this.offer.getId());

        HashMap<String, Object> data = this.eventData();
        data.put("releaseType", intent.getStringExtra("releaseType"));

        OfferGuiSession session = this.guiSession.get();
        if (session != null) {
            session.offerWasReleasedWithData(this.offer, data);
        }
        if (this.telemetryHandler != null) {
            this.telemetryHandler.offerWasReleasedWithData(this.offer, data);
        }
    }

    /**
     * "identifier" is the id of the offer whose images arrived.
     */
    public void offerImagesUpdated(Intent intent) {
        Object identifier = intent.getSerializableExtra("identifier");
        if (identifier != null && identifier.equals(this.offer.getId())) {
            this.updatedImages = this.offer.offerImages();
        }
    }

    //-------------------------------------
    //  Touches and gestures go to the current state
    //-------------------------------------

    public void touchesBegan(MotionEvent event, View view) {
        this.stateMachine.touchesBegan(event, view);
    }

    public void touchesMoved(MotionEvent event, View view) {
        this.stateMachine.touchesMoved(event, view);
    }

    public void touchesCancelled(MotionEvent event, View view) {
        this.stateMachine.touchesCancelled(event, view);
    }

    public void touchesEnded(MotionEvent event, View view) {
        this.stateMachine.touchesEnded(event, view);
    }

    public void gestureRecognized(GestureRecognizer gesture) {
        this.stateMachine.gestureRecognized(gesture);
    }

    //-------------------------------------
    //  Icon, used by the icon behaviours
    //-------------------------------------

    public Sprite getIconSprite() { return this.iconSprite; }

    public boolean isIconScaleLocked() { return this.iconScaleLocked; }
    public void setIconScaleLocked(boolean locked) { this.iconScaleLocked = locked; }

    public PointF getOriginalIconScale() { return new PointF(this.originalIconScale.x, this.originalIconScale.y); }

    public int getIconIndex() { return this.iconIndex; }
    public void setIconIndex(int index) { this.iconIndex = index; }

    public int getNextIconIndex() { return this.nextIconIndex; }
    public void setNextIconIndex(int index) { this.nextIconIndex = index; }

    public void setInTransition(boolean inTransition) { this.inTransition = inTransition; }

    /**
     * y is the turn of the icon about the screen's y axis, in radians (the flip).
     */
    public PointF getIconRotation() { return new PointF(this.iconRotation.x, this.iconRotation.y); }
    public void setIconRotation(PointF rotation) { this.iconRotation = new PointF(rotation.x, rotation.y); }

    //-------------------------------------
    //  Private Methods
    //-------------------------------------

    /**
     * Shown: telemetry logs the display. A corner bubble waits there and asks for the badge; any
     * other is released at once.
     */
    private void start() {
        this.started = true;
        this.displayed = true;

        if (this.telemetryHandler != null) {
            this.telemetryHandler.offerWasDisplayedWithData(this.offer, this.eventData());
        }

        if (this.tapToRelease) {
            this.stateMachine.setState("corner");

            Intent intent = new Intent("showbadgenotification");
            intent.putExtra("offerid", this.offer.getId().toString());
            LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
        } else {
            this.stateMachine.setState("releasewithvelocity");
        }
    }

    /**
     * Builds the icon from the images (one sprite, or a sprite array when there are several) and
     * the transition behaviour the offer's transitionType names. Any running transition is
     * dropped.
     */
    private void replaceIcon(List<Bitmap> images) {
        if (this.iconSprite != null) {
            this.iconSprite.shutdown();
            this.iconSprite = null;
        }

        // Only the transition behaviour takes the scale lock together with the transition flag.
        if (this.inTransition) {
            this.iconScaleLocked = false;
        }
        this.inTransition = false;
        this.iconIndex = 0;
        this.nextIconIndex = 0;
        this.iconScale = new PointF(this.originalIconScale.x, this.originalIconScale.y);
        this.iconRotation = new PointF(0.0f, 0.0f);

        if (images != null && !images.isEmpty()) {
            // Textures are shared by identifier, so it names the offer and the image count.
            String identifier = "offericon_" + this.offer.getId() + "_" + images.size() + "_";
            if (images.size() > 1) {
                this.iconSprite = new SpriteArrayOpenGLImpl(this.context, identifier, images, null);
            } else {
                this.iconSprite = new SpriteOpenGLImpl(this.context, identifier, images.get(0), null, false);
            }
            this.iconSprite.setAlphaMultiplier(this.alphaMultiplier);
        }

        this.iconTransitionBehaviour = createIconTransitionBehaviour(this.offer.getTransitionType());
    }

    /**
     * "fade", "fadeoverlay", "flip" and "scale" name their behaviours; anything else switches the
     * icon without an effect.
     */
    private Behaviour createIconTransitionBehaviour(String transitionType) {
        String type = (transitionType != null) ? transitionType.toLowerCase().replace("_", "") : "";

        Behaviour behaviour;
        if (type.equals("fade")) {
            behaviour = new BubbleNodeBehaviourIconTransitionFade(ICON_TRANSITION_INTERVAL, this, IconTransitionFadeStateFade.FadeType.LINEAR);
        } else if (type.equals("fadeoverlay")) {
            behaviour = new BubbleNodeBehaviourIconTransitionFade(ICON_TRANSITION_INTERVAL, this, IconTransitionFadeStateFade.FadeType.LINEAR_OVERLAY);
        } else if (type.equals("flip")) {
            behaviour = new BubbleNodeBehaviourIconTransitionFlip(ICON_TRANSITION_INTERVAL, this);
        } else if (type.equals("scale")) {
            behaviour = new BubbleNodeBehaviourIconTransitionScale(ICON_TRANSITION_INTERVAL, this);
        } else {
            behaviour = new BubbleNodeBehaviourIconTransitionSwitch(ICON_TRANSITION_INTERVAL);
        }
        return behaviour;
    }

    private boolean isOwnEvent(Intent intent) {
        return intent.getIntExtra("ownerhashcode", 0) == this.hashCode();
    }

    /**
     * The offer's place in the order of release and the name of the image shown.
     */
    private HashMap<String, Object> eventData() {
        HashMap<String, Object> data = new HashMap<String, Object>(3);
        data.put("index", this.offerIndex);
        data.put("imageName", this.offer.offerImageName(this.iconIndex));
        return data;
    }

    private void removeFromScene() {
        Scenegraph.getInstance().removeNode(this);
    }

    /**
     * The bubble's centre sits cornerOffsetScaleFactor radii in from both edges of its corner.
     */
    private PointF determinePositionFromCorner(OfferSession.OffersCorner corner, float cornerOffsetScaleFactor) {
        RectF screenBounds = DeviceUtils.screenbounds(this.context);
        float offset = this.radius * cornerOffsetScaleFactor;

        PointF cornerPosition = new PointF();
        switch (corner) {
            case OFFERS_CORNER_TOP_LEFT:
                cornerPosition.x = offset;
                cornerPosition.y = screenBounds.height() - offset;
                break;
            case OFFERS_CORNER_TOP_RIGHT:
                cornerPosition.x = screenBounds.width() - offset;
                cornerPosition.y = screenBounds.height() - offset;
                break;
            case OFFERS_CORNER_BOTTOM_RIGHT:
                cornerPosition.x = screenBounds.width() - offset;
                cornerPosition.y = offset;
                break;
            default:
                // Bottom left
                cornerPosition.x = offset;
                cornerPosition.y = offset;
                break;
        }
        return cornerPosition;
    }

    /**
     * Points away from the corner, releaseAngle degrees up from (or down from, at the top) the
     * horizontal edge.
     */
    private PointF determineReleaseDirectionFromCorner(OfferSession.OffersCorner corner, float releaseAngle) {
        float radians = (float) Math.toRadians(releaseAngle);
        float x = (float) Math.cos(radians);
        float y = (float) Math.sin(radians);

        switch (corner) {
            case OFFERS_CORNER_TOP_LEFT:
                return new PointF(x, -y);
            case OFFERS_CORNER_TOP_RIGHT:
                return new PointF(-x, -y);
            case OFFERS_CORNER_BOTTOM_RIGHT:
                return new PointF(-x, y);
            default:
                return new PointF(x, y);
        }
    }

    private void updateMatrices() {
        float transformMatrix[] = new float[16];

        // The background turns with the bubble's rotation.
        if (this.backgroundSprite != null) {
            Matrix.setIdentityM(transformMatrix, 0);
            Matrix.translateM(transformMatrix, 0, this.position.x, this.position.y, 0);
            Matrix.rotateM(transformMatrix, 0, (float) Math.toDegrees(this.rotation.x), 0.0f, 0.0f, 1.0f);
            Matrix.scaleM(transformMatrix, 0, this.scale.x, this.scale.y, 1.0f);
            this.backgroundSprite.setMatrix(transformMatrix);
        }

        // The reflection keeps its light from above.
        if (this.reflectionSprite != null) {
            Matrix.setIdentityM(transformMatrix, 0);
            Matrix.translateM(transformMatrix, 0, this.position.x, this.position.y, 0);
            Matrix.scaleM(transformMatrix, 0, this.scale.x, this.scale.y, 1.0f);
            this.reflectionSprite.setMatrix(transformMatrix);
        }

        // The icon flips about its y axis.
        if (this.iconSprite != null) {
            Matrix.setIdentityM(transformMatrix, 0);
            Matrix.translateM(transformMatrix, 0, this.position.x + this.iconOffset.x, this.position.y + this.iconOffset.y, 0);
            Matrix.rotateM(transformMatrix, 0, (float) Math.toDegrees(this.iconRotation.y), 0.0f, 1.0f, 0.0f);
            Matrix.scaleM(transformMatrix, 0, this.iconScale.x, this.iconScale.y, 1.0f);
            this.iconSprite.setMatrix(transformMatrix);
        }
    }

    private static float floatValue(HashMap<String, Object> data, String key, float defaultValue) {
        Object value = data.get(key);
        if (value instanceof Number) {
            return ((Number) value).floatValue();
        }
        return defaultValue;
    }
}
