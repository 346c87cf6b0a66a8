package com.velteno.liboffers.gui.bubblegui.badgenode.opengl;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.gui.renderer.Sprite;
import com.velteno.liboffers.gui.renderer.opengl.SpriteOpenGLImpl;
import com.velteno.liboffers.gui.renderer.opengl.SpriteTextOpenGLImpl;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.OffersLog;

import java.util.HashMap;

/**
 * Badge Scenegraph Node Implementation using OpenGL
 */
public class BadgeNodeOpenGLImpl implements SceneNode {


    //-------------------------------------
	//  Private Constants
	//-------------------------------------	
	
	private static final String LOG_TAG 	= "OffersBadgeNode";
	/**
	 * Each update closes this fraction of the remaining gap, times timestepFactor. With a factor
	 * of 1, alpha rising from 0 goes 0.4, 0.64, 0.784, and so on, and stops once it is within
	 * 0.001 of the target.
	 */
	private static final float FADE_INTERP_RATE = 0.4f;
	private static final float SCALE_INTERP_RATE = 0.7f;
	private static final float POSITION_INTERP_RATE = 0.7f;
	
    //-------------------------------------
    //  Android context
    //-------------------------------------
	private final Context context;
	
    //-------------------------------------
    //  Private Properties
    //-------------------------------------
	// Position and scale
	private PointF position;
	private PointF scale;
	
	// Badge image sprite
	private Sprite badgeSprite;
	
	/** Badge 'text' consists of a sprite that holds a bitmap of glyphs that is drawn over the
	 *  badge sprite and scaled down appropriately. It should have a white foreground and transparent
	 *  background and have a size and position so that it fits well over the badge sprite */
	private Sprite badgeTextSprite;
	private String textString;
	private Typeface typeface;
	private int textColour;
	private int textBackgroundColour;
	private PointF targetScale;
	private PointF targetPosition;
	private float textScale;
	private Point textDimensions;
	private PointF textOffset;
	private float fontSize;
	
	// Alpha
	private float alphaMultiplier;
	private float targetAlphaMultiplier;
	
	
	// Corner
	private OfferSession.OffersCorner corner;
	
	// Shutdown flag
	private boolean shutdownWhenTargetAlphaMultiplierReached;
	
	
    //-------------------------------------
	//  Construction
	//-------------------------------------
	public BadgeNodeOpenGLImpl(Context context) {
		this.context = context;
		this.position = new PointF();
		this.scale = new PointF();
		this.textDimensions = new Point();
		this.textOffset = new PointF();
	}


    //-------------------------------------
	//  Public Implementation of SceneNode
	//-------------------------------------

	public void initialise(HashMap<String, Object> initialisationData)
	{
		OffersLog.d("OffersBadgeNode", "Badge Node Initialisation Data: " + initialisationData, false);	
		
		this.shutdownWhenTargetAlphaMultiplierReached = false;

		this.textString = (String)initialisationData.get("text");
		// Bottom right unless the data carries a "corner" entry.
		this.corner = OfferSession.OffersCorner.OFFERS_CORNER_BOTTOM_RIGHT;
		if (initialisationData.containsKey("corner"))
		{
			this.corner = (OfferSession.OffersCorner)initialisationData.get("corner");
		}
		float contentScaleFactor = DeviceUtils.contentScaleFactor(this.context);
		
		this.scale = new PointF(16 * contentScaleFactor, 16 * contentScaleFactor);
		// targetScale is the same PointF as scale, and update() changes scale in place, so no
		// scale animation runs until processMessage assigns a new target.
		this.targetScale = this.scale;
		
		PointF position = this.determinePositionFromCorner(this.corner);
		this.setPosition(position);
		// Likewise targetPosition is the position object itself, so the two stay equal until an
		// update message sets a fresh target.
		this.targetPosition = this.position;
		
		// Text uses this fixed scale rather than the badge scale, so the glyphs keep their size
		// while the badge widens.
		this.textScale = 8.0f * contentScaleFactor;
		this.textOffset = new PointF(0, 1);
		
		this.textDimensions = new Point(32, 32);
		typeface = Typeface.DEFAULT_BOLD;
		this.textColour = 0xFFFFFFFF;
		this.textBackgroundColour = 0x00000000;
		
		String badgeImageName = "badge.png";
		this.badgeSprite = new SpriteOpenGLImpl(this.getContext(), "badge", badgeImageName, null);
		this.fontSize = 34.0f;
		// NB: Sprite scale is ignored for text sprites (they scale naturally)
		this.badgeTextSprite = new SpriteTextOpenGLImpl(this.getContext(), this.textString, this.textString, this.textDimensions, Paint.Align.CENTER, this.typeface, this.fontSize, this.textColour, this.textBackgroundColour, null);
		
		this.alphaMultiplier = 0.0f; // We start transparent
		this.targetAlphaMultiplier = 1.0f; // And will slowly turn up the alpha towards the target alpha
		
		this.updateMatrices();
	}

	public void shutdown()
	{
		if (this.badgeSprite != null)
		{
			this.badgeSprite.shutdown();
			this.badgeSprite = null;
		}
		
		if (this.badgeTextSprite != null)
		{
			this.badgeTextSprite.shutdown();
			this.badgeTextSprite = null;
		}
	}
	
	public void processMessage(HashMap<String, Object> message)
	{
		/* Process updates to this node:
		 - Use 'identifier' key to determine what to update.
		 	 - "shutdown" 	: Signal that this node is no longer required
		 	 - "update"     : Update node properties
		*/
		OffersLog.d(LOG_TAG, "Badge Node received message: " + message);
		String identifier = (String)message.get("identifier");
		if (identifier.equals("update"))
		{
			// Update text
			String badgeTextString = (String)message.get("text");
			if (badgeTextString != null)
			{
				// The old text sprite is shut down before its replacement is built.
				this.badgeTextSprite.shutdown();
				this.badgeTextSprite = null;
				this.textString = badgeTextString;
				// NB: Sprite scale is ignored for text sprites (they scale naturally)
				this.badgeTextSprite = new SpriteTextOpenGLImpl(this.getContext(), this.textString, this.textString, this.textDimensions, Paint.Align.CENTER, this.typeface, this.fontSize, this.textColour, this.textBackgroundColour, null);
				// Width grows by 8 per character, so "12" gives 24 × 16, times the content scale
				// factor like the initial size. Size and position then ease toward these targets in
				// update().
				float contentScaleFactor = DeviceUtils.contentScaleFactor(this.context);
				this.targetScale = new PointF((8 + (this.textString.length() * 8)) * contentScaleFactor, 16 * contentScaleFactor);
				this.targetPosition = this.determinePositionFromCorner(this.corner);
			}
		}
		else if (identifier.equals("shutdown"))
		{
			// Fade badge out and then remove from scene
			this.targetAlphaMultiplier = 0.0f;
			// Removal waits in update() until alpha is within 0.001 of 0. offerReleased() removes
			// the node at once, without the fade.
			this.shutdownWhenTargetAlphaMultiplierReached = true;
		}
	}
	
	public void update(double timestep, double timestepFactor)
	{
		/* Perform any necessary updates dependant on timestep */
		this.updateMatrices();
		
		// Update our alpha towards the target
		float diff = this.targetAlphaMultiplier - this.alphaMultiplier;
		// Removal for a pending shutdown happens only on an update where alpha is already this
		// close to its target.
		if (Math.abs(diff) > 0.001f)
		{
			// Add difference between the alpha and the target alpha to the alpha, scaled for the fade interpolation
			// rate and scaled to take the current timestep into account
			float newAlphaMultiplier = this.alphaMultiplier + ((diff * FADE_INTERP_RATE) * (float)timestepFactor);
			// Clamp the multiplier
			newAlphaMultiplier = Math.max(newAlphaMultiplier, 0.0f);
			newAlphaMultiplier = Math.min(newAlphaMultiplier, 1.0f);
			this.setAlphaMultiplier(newAlphaMultiplier);
		}
		else if (this.shutdownWhenTargetAlphaMultiplierReached == true)
		{
			// If we had intended to shutdown at this point, do so now
			this.removeFromScene();
		}
			
		// Works on the current PointF in place. setScale below stores the same object again.
		PointF scale = this.scale;
		diff = this.targetScale.x - this.scale.x;
		if (Math.abs(diff) > 0.001f)
		{
			float adjustedScale = this.scale.x + ((diff * SCALE_INTERP_RATE) * (float)timestepFactor);
			adjustedScale = Math.max(adjustedScale, 0.0f);
			// Capping at the target eases growth. A shrink lands on the target in one step
			// whenever 0.7 × timestepFactor is at most 1.
			scale.x = Math.min(adjustedScale, this.targetScale.x);
		}
		diff = this.targetScale.y - this.scale.y;
		if (Math.abs(diff) > 0.001f)
		{
			float adjustedScale = this.scale.y + ((diff * SCALE_INTERP_RATE) * (float)timestepFactor);
			adjustedScale = Math.max(adjustedScale, 0.0f);
			scale.y = Math.min(adjustedScale, this.targetScale.y);
		}
		this.setScale(scale);
		
		PointF position = this.position;
		diff = this.targetPosition.x - this.position.x;
		if (Math.abs(diff) > 0.001f)
		{
			// Position has no clamp, so a step with 0.7 × timestepFactor above 1 overshoots the
			// target.
			position.x = this.position.x + ((diff * POSITION_INTERP_RATE) * (float)timestepFactor);
		}
		diff = this.targetPosition.y - this.position.y;
		if (Math.abs(diff) > 0.001f)
		{
			position.y = this.position.y + ((diff * POSITION_INTERP_RATE) * (float)timestepFactor);
		}
		this.setPosition(position);
	}

	public void draw(float[] projectionMatrix, boolean forceProjectionUpdate)
	{
		// Standard alpha blending, so the alpha multiplier fades both sprites over what lies
		// beneath. The badge is drawn first so the text lands on top of it.
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		
		/* Render the node */
		this.badgeSprite.drawWithProjectionMatrix(projectionMatrix, forceProjectionUpdate);
		this.badgeTextSprite.drawWithProjectionMatrix(projectionMatrix, forceProjectionUpdate);
	}
	
	//-------------------------
	// Hit testing
	//-------------------------
	public boolean hitTest(PointF point)
	{
		// Both hit tests return false, so the badge never takes touches.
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
	 * The badge has no motion. Speed, direction, velocity, rotation and collision are all inert.
	 */
	public void setSpeed(float speed) {	/* Do nothing */ }
	public float speed() { return 0; }
	
	public void setDirection(PointF direction) { /* Do nothing */ }
	public PointF direction() { return null; }
	public PointF velocity() { return null; }
	
	public void setScale(PointF scale) { this.scale = scale; }
	public PointF scale() {	return this.scale;	}
	
	public void setRotation(PointF rotation) { /* Do nothing */ }
	public PointF rotation() { return null; }
	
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
	public void setAlphaMultiplier(float alphaMultiplier) 
	{
		this.alphaMultiplier = alphaMultiplier;
		// Set on the badge image sprite
		if (this.badgeSprite != null)
		{
			this.badgeSprite.setAlphaMultiplier(alphaMultiplier);
		}
		if (this.badgeTextSprite != null)
		{
			this.badgeTextSprite.setAlphaMultiplier(alphaMultiplier);
		}
	}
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
		// The image sprite is recreated in place, but the text sprite is built anew from
		// textString and the stored style fields, so those fields must stay current.
		if (this.badgeSprite != null)
		{
			this.badgeSprite.recreate();
		}
		// NB: Sprite scale is ignored for text sprites (they scale naturally)
		this.badgeTextSprite = new SpriteTextOpenGLImpl(this.getContext(), this.textString, this.textString, this.textDimensions, Paint.Align.CENTER, this.typeface, this.fontSize, this.textColour, this.textBackgroundColour, null);
	}
	

    //-------------------------------------
    //  Public Methods
    //-------------------------------------
	public void offerReleased(Intent appLaunchIntent)
	{
		// Remove self
		removeFromScene();
	}

    //-------------------------------------
    //  Private Methods
    //-------------------------------------
	private void removeFromScene()
	{
		/* Remove the badge node */
		Scenegraph.getInstance().removeNode(this);
	}
	
	private void updateMatrices()
	{
		// Update the badge sprite position and scale matrix based on the current position and scale
		float transformMatrix[] = new float[16];
		Matrix.setIdentityM(transformMatrix, 0);
		Matrix.translateM(transformMatrix, 0, this.position.x, this.position.y, 0);
		Matrix.scaleM(transformMatrix, 0, this.scale.x, this.scale.y, 1.0f);
		this.badgeSprite.setMatrix(transformMatrix);
		
		// Also update the badge 'text' sprite position and scale matrix based on the current position,
		// the text scale and the text offset to fine-tune the text sprite appearance
		Matrix.setIdentityM(transformMatrix, 0);
		// Text sits at the badge position shifted by textOffset, which initialise sets to (0, 1).
		Matrix.translateM(transformMatrix, 0, this.position.x + this.textOffset.x, this.position.y + this.textOffset.y, 0);
		Matrix.scaleM(transformMatrix, 0, this.textScale, this.textScale, 1.0f);
		this.badgeTextSprite.setMatrix(transformMatrix);
	}
	
	private PointF determinePositionFromCorner(OfferSession.OffersCorner corner)
	{
		PointF to = new PointF();
		float contentScaleFactor = DeviceUtils.contentScaleFactor(this.context);
		// Margins follow screen density: with a factor of 2 they are 32 × 30. y grows upward here,
		// since bottom corners use margin.y and top ones use height − margin.y.
		PointF margin = new PointF(16.0f * contentScaleFactor, 15.0f * contentScaleFactor);
		
		// Both stay 0, so the corners are set by the margin alone.
		float clickableTop = 0.0f;
		
		float clickableRight = 0.0f;
		
		RectF screenBounds = DeviceUtils.screenbounds(this.getContext());
		switch (corner)
		{
		case OFFERS_CORNER_BOTTOM_LEFT:
		{
			to.x = margin.x;
			to.y = margin.y;
			break;
		}
		case OFFERS_CORNER_TOP_LEFT:
		{
			to.x = margin.x;
			to.y = (screenBounds.height() - margin.y) - clickableTop;
			break;
		}
		case OFFERS_CORNER_TOP_RIGHT:
		{
			to.x = (screenBounds.width() - margin.x) - clickableRight;
			to.y = (screenBounds.height() - margin.y) - clickableTop;
			break;
		}
		// Also taken by any corner not listed above.
		default:
		{
			// Bottom right
			to.x = (screenBounds.width() - margin.x) - clickableRight;
			to.y = margin.y;
			break;
		}
		}
		
		return to;
	}
	
}
