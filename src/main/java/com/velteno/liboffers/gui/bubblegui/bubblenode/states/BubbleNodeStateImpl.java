/*
 * Base for the bubble node states: it keeps the owning scene node through a weak reference and
 * supplies no-op defaults, and update returns null when the state has no next state.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import com.velteno.liboffers.gui.misc.State;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class BubbleNodeStateImpl implements State {

    private final WeakReference<SceneNode> owner;

	BubbleNodeStateImpl(SceneNode owner)
	{
        this.owner = new WeakReference<SceneNode>(owner);
	}

    SceneNode owner()
    {
        // Returns null once the node has been collected, so subclasses check the result before
        // using it.
        return owner.get();
    }

    public void parseProperties(HashMap<String, Object> properties) {

    }

	public void enter()
	{
		
	}
	
	public void exit()
	{
		
	}
	
	public String update(double timestep, double nominalTimestepFactor)
	{
		return null;
	}	
}
