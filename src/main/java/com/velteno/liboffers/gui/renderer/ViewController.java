package com.velteno.liboffers.gui.renderer;

import com.velteno.liboffers.OfferSession;

/**
 * Defines an interface for ViewControllers.
 */
public interface ViewController
{
	/**
	 * Sets the paused state
	 * 
	 * @param paused true if paused, otherwise false
	 */
	void setPaused( boolean paused );
	
	/**
	 * Returns the paused state
	 * 
	 * @return true if paused, otherwise false
	 */
	boolean isPaused();
	
	/**
	 * Sets the target frame interval
	 * 
	 * @param frameInterval the target frame interval
	 */
	void setFrameInterval( OfferSession.OffersFrameInterval frameInterval );
	
	/**
	 * Returns the currently used frame interval
	 * 
	 * @return the frame interval
	 */
	OfferSession.OffersFrameInterval frameInterval();
	
	/**
	 * Sets the update method
	 * 
	 * @param updateMethod the update method
	 */
	void setUpdateMethod( OfferSession.OffersUpdateMethod updateMethod );
	
	/**
	 * Returns the currently used update method
	 * 
	 * @return the update method
	 */
	OfferSession.OffersUpdateMethod updateMethod();
	
	/**
	 * Hook for processing onPause()
	 */
	void onPause();
	
	/**
	 * Hook for processing onResume()
	 */
	void onResume();
	
	/**
	 * Hook for processing setupView() once the view has been created.
	 */
	void onSetupView();
}
