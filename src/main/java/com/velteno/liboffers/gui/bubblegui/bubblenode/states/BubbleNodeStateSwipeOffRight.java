/*
 * Sends the bubble off the right edge: entry points the node right at speed 600, and each update
 * moves it until it is fully past the screen's right side, then returns "close".
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;

import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.utils.DeviceUtils;

public class BubbleNodeStateSwipeOffRight extends BubbleNodeStateImpl {

    public BubbleNodeStateSwipeOffRight(SceneNode owner)
    {
        super(owner);
    }

	public void enter()
	{
		SceneNode owner = owner();
		if (owner != null)
        {
            owner.setDirection(new PointF(1, 0));
            owner.setSpeed(600);
            createSwipeAudioNode();
        }
	}
	
	private void createSwipeAudioNode()
	{
	}
	
	public String update(double timestep, double nominalTimestepFactor)
	{
        final SceneNode owner = owner();
        if (owner == null) {
            return null;
        }

        final Context context = owner.getContext();
        RectF bounds = DeviceUtils.screenbounds(context);

        PointF currentPos = owner.position();
        PointF currentVelocity = owner.velocity();
        PointF deviceScreenScaleFactor = DeviceUtils.nominalScreenSizeScaleFactorsComparedToiOS(owner.getContext());
        float yPosition = currentPos.y + (currentVelocity.y * (float)timestep * deviceScreenScaleFactor.y);
        float xPosition = currentPos.x + (currentVelocity.x * (float)timestep * deviceScreenScaleFactor.x);
        final float radius = owner.radius();
        final float diameter = radius * 2f;
        final float rightHandNodeXPosition = xPosition + radius;
        final float right = bounds.right + diameter;
        String nextState = null;
        // The test means x + r > bounds.right + 2r, i.e. the centre is more than one radius past
        // the edge, so the whole node has left; e.g. with right 1080 and radius 50, the state
        // closes once x exceeds 1130.
        if (rightHandNodeXPosition > right) { // Use extremes to ensure all parts of node swipe.
            // Node swiped off screen.
            nextState = "close";
        }
        else
        {
            // The position changes only while the node is still in range; on the closing frame it
            // keeps its last position.
            owner.setPosition(new PointF(xPosition, yPosition));
        }
		
		return nextState;
	}
}
