package com.velteno.liboffers.gui.ui.scenenodes.emitternode;

import android.content.Context;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.velteno.liboffers.gui.renderer.Sprite;
import com.velteno.liboffers.gui.renderer.opengl.SpriteOpenGLImpl;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.utils.OffersLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Particle Emitter Scenegraph Node Implementation using OpenGL
 *
 * Initialisation data:
 *  - "objectProperties"	: the particles (see below)
 *  - "position"			: PointF, where the particles start (ET_POINT)
 *  - "duration"			: Float, seconds during which particles are emitted
 *  - "numberOfObjectsToEmitPerSecond", "maximumNumberOfObjectsActive", "maximumNumberOfObjectsToEmit"
 *  - "type"				: EmitterNode.EmitterType; ET_POINT is the only type
 * Particle properties: "image" (theme image), "identifier" (sprite and texture key), "duration"
 * (seconds each particle lives), "speed" (pixels per second, in a random direction), "scaleX",
 * "scaleY" (half size in pixels), "scaleFactor" (scale multiplier per nominal frame),
 * "targetAlphaMult" (alpha reached at the end of the particle's life, from 1), "rotateZ" (radians).
 */
public class EmitterNodeOpenGLImpl implements SceneNode, EmitterNode {


    //-------------------------------------
	//  Private Constants
	//-------------------------------------

	private static final String LOG_TAG 	= "OffersEmitterNode";

	//-------------------------------------
	//  Particle
	//-------------------------------------
	private static class Particle
	{
		PointF position;
		PointF direction;
		PointF scale;
		float age;
		float alphaMultiplier;
	}

    //-------------------------------------
    //  Android context
    //-------------------------------------
	private final Context context;

    //-------------------------------------
    //  Private Properties
    //-------------------------------------
	private final Random random = new Random();

	// Emitter
	private PointF position;
	private PointF scale;
	private PointF rotation;
	private float duration;
	private float elapsedTime;
	private float numberOfObjectsToEmitPerSecond;
	private int maximumNumberOfObjectsActive;
	private int maximumNumberOfObjectsToEmit;
	private int numberOfObjectsEmitted;
	private float emissionAccumulator;
	private boolean removed;

	// Particle properties
	private String particleImage;
	private String particleIdentifier;
	private float particleDuration;
	private float particleSpeed;
	private PointF particleScale;
	private float particleScaleFactor;
	private float particleTargetAlphaMultiplier;
	private float particleRotateZ;

	// One sprite drawn once per particle
	private Sprite particleSprite;
	private final List<Particle> particles;

	// Alpha
	private float alphaMultiplier;


    //-------------------------------------
	//  Construction
	//-------------------------------------
	public EmitterNodeOpenGLImpl(Context context) {
		this.context = context;
		this.position = new PointF();
		this.scale = new PointF(1.0f, 1.0f);
		this.particles = new ArrayList<Particle>(4);
	}


    //-------------------------------------
	//  Public Implementation of SceneNode
	//-------------------------------------

	public void initialise(HashMap<String, Object> initialisationData)
	{
		OffersLog.d(LOG_TAG, "Emitter Node Initialisation Data: " + initialisationData, false);

		PointF position = (PointF)initialisationData.get("position");
		if (position != null)
		{
			// Copied, since the owner may move its own point on
			this.position = new PointF(position.x, position.y);
		}
		this.rotation = (PointF)initialisationData.get("rotation");

		this.duration = floatValue(initialisationData.get("duration"), 0.0f);
		this.numberOfObjectsToEmitPerSecond = floatValue(initialisationData.get("numberOfObjectsToEmitPerSecond"), 0.0f);
		this.maximumNumberOfObjectsActive = intValue(initialisationData.get("maximumNumberOfObjectsActive"), 1);
		this.maximumNumberOfObjectsToEmit = intValue(initialisationData.get("maximumNumberOfObjectsToEmit"), 1);

		HashMap<String, Object> objectProperties = (HashMap<String, Object>)initialisationData.get("objectProperties");
		if (objectProperties == null)
		{
			objectProperties = new HashMap<String, Object>(1);
		}
		this.particleImage = (String)objectProperties.get("image");
		this.particleIdentifier = (String)objectProperties.get("identifier");
		if (this.particleIdentifier == null)
		{
			this.particleIdentifier = this.particleImage;
		}
		this.particleDuration = floatValue(objectProperties.get("duration"), 1.0f);
		this.particleSpeed = floatValue(objectProperties.get("speed"), 0.0f);
		this.particleScale = new PointF(floatValue(objectProperties.get("scaleX"), 1.0f), floatValue(objectProperties.get("scaleY"), 1.0f));
		this.particleScaleFactor = floatValue(objectProperties.get("scaleFactor"), 1.0f);
		this.particleTargetAlphaMultiplier = floatValue(objectProperties.get("targetAlphaMult"), 1.0f);
		this.particleRotateZ = floatValue(objectProperties.get("rotateZ"), 0.0f);

		this.alphaMultiplier = 1.0f;
		this.elapsedTime = 0.0f;
		this.numberOfObjectsEmitted = 0;
		this.emissionAccumulator = 0.0f;
		this.removed = false;

		this.createSprite();
	}

	public void shutdown()
	{
		this.particles.clear();

		if (this.particleSprite != null)
		{
			this.particleSprite.shutdown();
			this.particleSprite = null;
		}
	}

	public void processMessage(HashMap<String, Object> message)
	{
		/* Process updates to this node:
		 - "duration"	: new emission duration in seconds; 0 stops emitting, and the emitter
		 				  leaves the scene once its particles have faded
		*/
		OffersLog.d(LOG_TAG, "Emitter Node received message: " + message, false);
		if (message.containsKey("duration"))
		{
			this.duration = floatValue(message.get("duration"), 0.0f);
		}
	}

	public void update(double timestep, double timestepFactor)
	{
		/* Perform any necessary updates dependant on timestep */
		this.elapsedTime += (float)timestep;

		// Age, move, scale and fade the live particles
		Iterator<Particle> iterator = this.particles.iterator();
		while (iterator.hasNext())
		{
			Particle particle = iterator.next();
			particle.age += (float)timestep;
			if (particle.age >= this.particleDuration)
			{
				iterator.remove();
				continue;
			}

			particle.position.x += particle.direction.x * this.particleSpeed * (float)timestep;
			particle.position.y += particle.direction.y * this.particleSpeed * (float)timestep;

			float scaleStep = (float)Math.pow(this.particleScaleFactor, timestepFactor);
			particle.scale.x *= scaleStep;
			particle.scale.y *= scaleStep;

			// Linear fade from full alpha to the target over the particle's life
			float lifeFraction = particle.age / this.particleDuration;
			particle.alphaMultiplier = 1.0f + ((this.particleTargetAlphaMultiplier - 1.0f) * lifeFraction);
		}

		// Emit new particles at the given rate while the duration and the limits allow
		boolean emitting = (this.elapsedTime < this.duration) && (this.numberOfObjectsEmitted < this.maximumNumberOfObjectsToEmit);
		if (emitting)
		{
			this.emissionAccumulator += this.numberOfObjectsToEmitPerSecond * (float)timestep;
			while (this.emissionAccumulator >= 1.0f)
			{
				if (this.particles.size() >= this.maximumNumberOfObjectsActive || this.numberOfObjectsEmitted >= this.maximumNumberOfObjectsToEmit)
				{
					// The next particle leaves as soon as there is room
					this.emissionAccumulator = 1.0f;
					break;
				}
				this.emitParticle();
				this.emissionAccumulator -= 1.0f;
			}
		}
		else if (this.particles.isEmpty())
		{
			// Nothing left to emit or to show
			this.removeFromScene();
		}
	}

	public void draw(float[] projectionMatrix, boolean forceProjectionUpdate)
	{
		if (this.particleSprite == null)
		{
			return;
		}

		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

		/* Render each particle with the one sprite */
		float transformMatrix[] = new float[16];
		for (Particle particle : this.particles)
		{
			Matrix.setIdentityM(transformMatrix, 0);
			Matrix.translateM(transformMatrix, 0, particle.position.x, particle.position.y, 0);
			Matrix.rotateM(transformMatrix, 0, (float)Math.toDegrees(this.particleRotateZ), 0, 0, 1.0f);
			Matrix.scaleM(transformMatrix, 0, particle.scale.x, particle.scale.y, 1.0f);
			this.particleSprite.setMatrix(transformMatrix);
			this.particleSprite.setAlphaMultiplier(particle.alphaMultiplier * this.alphaMultiplier);
			this.particleSprite.drawWithProjectionMatrix(projectionMatrix, forceProjectionUpdate);
		}
	}

	//-------------------------
	// Hit testing
	//-------------------------
	public boolean hitTest(PointF point)
	{
		// Emitters never take touches.
		return false;
	}

	public boolean hitTest(PointF point, float radius)
	{
		return false;
	}

	//-------------------------
	// Physical attributes
	//-------------------------
	public void setPosition(PointF position) { this.position = position; }
	public PointF position() { return this.position; }

	/**
	 * The emitter itself does not move. Speed, direction, velocity and collision are inert.
	 */
	public void setSpeed(float speed) {	/* Do nothing */ }
	public float speed() { return 0; }

	public void setDirection(PointF direction) { /* Do nothing */ }
	public PointF direction() { return null; }
	public PointF velocity() { return null; }

	public void setScale(PointF scale) { this.scale = scale; }
	public PointF scale() {	return this.scale;	}

	public void setRotation(PointF rotation) { this.rotation = rotation; }
	public PointF rotation() { return this.rotation; }

	// Physical radius
	public float radius() { return 0; }

	//-------------------------
	// Collision
	//-------------------------

	public void setCollisionEnabled(boolean collisionEnabled) { /* Do nothing */ }
	public boolean collisionEnabled() { return false; }

	public void setAllowCollisionChanges(boolean allowCollisionChanges) { /* Do nothing */ }
	public boolean allowCollisionChanges() { return false; }

	//-------------------------
	// Alpha
	//-------------------------
	public void setAlphaMultiplier(float alphaMultiplier) { this.alphaMultiplier = alphaMultiplier; }
	public float alphaMultiplier() { return this.alphaMultiplier; }

	//-------------------------
	// Android context
	//-------------------------
	public Context getContext() { return context; }

	//-------------------------
	// Renderer-specific assets
	//-------------------------
	public void recreateAssets()
	{
		if (this.particleSprite != null)
		{
			this.particleSprite.recreate();
		}
	}


    //-------------------------------------
    //  Private Methods
    //-------------------------------------
	private void createSprite()
	{
		// Without an image the particles run their course unseen.
		if (this.particleImage == null)
		{
			OffersLog.w(LOG_TAG, "No image for emitter particles");
			return;
		}

		// The texture is shared by identifier through the TextureManager.
		this.particleSprite = new SpriteOpenGLImpl(this.getContext(), this.particleIdentifier, this.particleImage, null);
	}

	private void emitParticle()
	{
		Particle particle = new Particle();
		// ET_POINT: every particle starts at the emitter's position
		particle.position = new PointF(this.position.x, this.position.y);
		double angle = this.random.nextDouble() * 2.0 * Math.PI;
		particle.direction = new PointF((float)Math.cos(angle), (float)Math.sin(angle));
		particle.scale = new PointF(this.particleScale.x, this.particleScale.y);
		particle.age = 0.0f;
		particle.alphaMultiplier = 1.0f;

		this.particles.add(particle);
		this.numberOfObjectsEmitted++;
	}

	private void removeFromScene()
	{
		/* Remove the emitter node, once */
		if (!this.removed)
		{
			this.removed = true;
			Scenegraph.getInstance().removeNode(this);
		}
	}

	private static float floatValue(Object value, float defaultValue)
	{
		if (value instanceof Number)
		{
			return ((Number)value).floatValue();
		}
		return defaultValue;
	}

	private static int intValue(Object value, int defaultValue)
	{
		if (value instanceof Number)
		{
			return ((Number)value).intValue();
		}
		return defaultValue;
	}
}
