package com.velteno.liboffers.gui.renderer;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.HashMap;

/**
 * Defines a Sprite - a 2D image resource mapped to a quad. A sprite has a position, a frame (in pixels) and a rotation.
 */
public interface Sprite
{
	/**
	 * Returns the identifier for this Sprite.
	 *
	 * @return the sprite identifier
	 */
	String getIdentifier();

	/**
	 * Should be called in the context of the thread in which the Sprite was created, as long as there's still an OpenGL instance available.
	 */
	void shutdown();

	/**
	 * Set the sprite's position
	 *
	 * @param position
	 */
	void setPosition( PointF position );

	/**
	 * Set the sprite's frame (the width and height of the quad drawn in pixel units).
	 *
	 * @param frame
	 */
	void setFrame( RectF frame );

	/**
	 * Sets the sprite's model-view matrix
	 *
	 * @param modelViewMatrix
	 */
	void setMatrix( float[] modelViewMatrix );

	/**
	 * Set the sprite's alpha multiplier
	 *
	 * @param alpha
	 */
	void setAlphaMultiplier( float alpha );

	/**
	 * Returns the sprite's alpha multiplier
	 *
	 * @return the alpha multiplier
	 */
	float getAlphaMultiplier();

	/**
	 * Sets the sprite's scale
	 *
	 * @param x
	 * @param y
	 */
	void setScale( float x, float y );

	/**
	 * Set the sprite's view width
	 *
	 * @param width
	 */
	void setWidth( int width );

	/**
	 * Set the sprite's view height
	 *
	 * @param height
	 */
	void setHeight( int height );

	/**
	 * Set the sprite's rotation components
	 *
	 * @param rotation
	 */
	void setRotation( PointF rotation );

	/**
	 * Renders the sprite, with the given projection
	 *
	 * @param projectionMatrix
	 * @param forceProjectionUpdate whether to upload the projection even if it was uploaded before
	 */
	void drawWithProjectionMatrix( float[] projectionMatrix, boolean forceProjectionUpdate );

	/**
	 * Deletes any existing texture resources and recreates them.
	 */
	void recreate();

	/**
	 * Recreate this Sprite using a pre-provided bitmap and param set.
	 *
	 * @param bitmap
	 * @param params May be null
	 */
	void recreate( Bitmap bitmap, HashMap<String, Object> params, boolean recycleBitmap );

	/**
	 * Turns custom blending on and off
	 *
	 * @param enable
	 */
	void setEnableCustomBlending( boolean enable );

	/**
	 * Sets the source blend factor
	 *
	 * @param factor
	 */
	void setBlendFactorSource( int factor );

	/**
	 * Sets the destination blend factor
	 *
	 * @param factor
	 */
	void setBlendFactorDestination( int factor );
}
