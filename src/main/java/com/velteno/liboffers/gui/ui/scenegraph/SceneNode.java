package com.velteno.liboffers.gui.ui.scenegraph;

import android.content.Context;
import android.graphics.PointF;

import java.util.HashMap;

/**
 * A node of the Scenegraph. Implementations have a constructor taking a Context, by which the
 * scenegraph builds them, and are set up by initialise.
 */
public interface SceneNode {

	void initialise(HashMap<String, Object> initialisationData);
	void shutdown();
	void processMessage(HashMap<String, Object> message);
	void update(double timestep, double timestepFactor);
	void draw(float[] projectionMatrix, boolean forceProjectionUpdate);

	// Hit testing
	boolean hitTest(PointF point);
	boolean hitTest(PointF point, float radius);

	// Physical attributes
	void setPosition(PointF position);
	PointF position();
	void setSpeed(float speed);
	float speed();
	void setDirection(PointF direction);
	PointF direction();
	PointF velocity();
	void setScale(PointF scale);
	PointF scale();
	void setRotation(PointF rotation);
	PointF rotation();
	float radius();

	// Collision
	void setCollisionEnabled(boolean collisionEnabled);
	boolean collisionEnabled();
	void setAllowCollisionChanges(boolean allowCollisionChanges);
	boolean allowCollisionChanges();

	// Alpha
	void setAlphaMultiplier(float alphaMultiplier);
	float alphaMultiplier();

	Context getContext();

	// Renderer-specific assets
	void recreateAssets();
}
