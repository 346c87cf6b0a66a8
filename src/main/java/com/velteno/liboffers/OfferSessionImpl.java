package com.velteno.liboffers;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import com.velteno.liboffers.session.OfferPrivateSession;
import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.OffersLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Offer Session Interface Implementation
 */
public class OfferSessionImpl implements OfferSession {

    //-------------------------------------
	//  Private Variables
	//-------------------------------------
	private Context context = null;
	
    //-------------------------------------
    //  Private Propertes
    //-------------------------------------
    private OfferPrivateSession privateSession = null;
    
	//-------------------------------------
	//  Construction
	//-------------------------------------
    
	// This method sets up the Offers system for application use.
	OfferSessionImpl(OfferSessionListener listener, String theme, 
			OfferSession.StoreType store, Context context) throws IllegalArgumentException {
	
		OffersLog.publicAPI("Offers", "initialiseSession [listener " + listener +
				"][theme " + theme + "][app " + DeviceUtils.getApplicationName(context) + 
				"][store " + store.toString() + "]");
		
		// Set before the checks and before init, because getSession() builds the private session
		// from this context and throws IllegalStateException while it is null.
		this.context = context;
		
		// Make sure we've got a listener and a non-null and non-empty theme name
		if (listener == null)
			throw new IllegalArgumentException("Offers Error: invalid listener specified");
		if (theme == null)
			throw new IllegalArgumentException("Offers Error: invalid theme specified");
		if (theme.isEmpty())
			throw new IllegalArgumentException("Offers Error: empty theme specified");
		
		// Initialise session
		try {
			// Reached only with a non-null listener and a non-empty theme.
			getSession().init(listener, theme, store);
		} catch(Throwable e) {
			OffersLog.e("Offers", "Error: " + e);
			// A failed init is logged, not rethrown, so the constructor still returns an object.
			// annotationsClosedown() is then run on the same session.
			getSession().annotationsClosedown();
		}
	}

	//-------------------------------------
	//  Public Methods
	//-------------------------------------

	public void closeSession() {
		
		OffersLog.publicAPI("Offers", "closeSession");
		
		try {
			getSession().closeSession();
		} catch (Throwable e) {
			OffersLog.e("Offers", "Error: " + e);
		} finally {
			// Clean up any annotations and clear up java references; an earlier close left no
			// context and nothing to clean up.
			if (context != null) {
				getSession().annotationsClosedown();
			}
			// Both references are cleared even when closeSession() threw. With context null, any
			// later getSession() throws IllegalStateException, and callers that reach it inside
			// their try only log it.
			context = null;
			privateSession = null;
		}
	}

	public void activateUIOverActivity(Activity activity, OffersCorner corner, OffersFrameInterval frameInterval) 
		throws IllegalArgumentException {
		OffersLog.publicAPI("Offers", "activateUIOverActivity [" + activity + "][" + corner + "][" + frameInterval + "]");

		if (activity == null)
			throw new IllegalArgumentException("Offers Error: invalid activity specified");
		
		// Check to see that the UI is not already up
		if (getSession().isUIActive()) {
			// Calling this again while the UI is up does nothing but log.
			OffersLog.publicAPI("Offers", "Offer UI already active");
			return;
		}
			
		// Activate UI
		try {
			getSession().activateUIOverActivity(activity, corner, frameInterval);
		} catch (Throwable e) {
			OffersLog.e("Offers", "Error: " + e);
		}
	}
	
	public void deactivateUI() {
		
		OffersLog.publicAPI("Offers", "deactivateUI");
		
		// Check to see that UI is initially up
		if (getSession().isUIActive() == false) {
			OffersLog.publicAPI("Offers", "Offer UI is not active");
			return;
		}
		
		// Deactivate it
		try {
			getSession().deactivateUI(false);
		} catch (Throwable e) {
			OffersLog.e("Offers", "Error: " + e);
		}
	}

	public void onSaveInstanceState(Activity activity, Bundle outState) {
		
		OffersLog.publicAPI("Offers", "onSaveInstanceState");
		
		try {
			// Pass to GUI
			getSession().onSaveInstanceState(activity, outState);
		} catch (Throwable e)
		{
			OffersLog.e("Offers", "Error: " + e);
		}
	}
	

	public void onRestoreInstanceState(Activity activity, Bundle savedInstanceState) {
		
		OffersLog.publicAPI("Offers", "onRestoreInstanceState");
		
		try {
			// Pass to GUI
			getSession().onRestoreInstanceState(activity, savedInstanceState);
		} catch (Throwable e) {
			OffersLog.e("Offers", "Error: " + e);
		}
	}
	
	public void onConfigurationChanged(Activity activity, Configuration newConfig) {

		OffersLog.publicAPI("Offers", "onConfigurationChanged");
		
		try {
			// Pass to GUI
			getSession().onConfigurationChanged(activity, newConfig);
		} catch (Throwable e) {
			OffersLog.e("Offers", "Error: " + e);
		}
	}
	
	public void onPause() {
		
		OffersLog.publicAPI("Offers", "onPause");
		
		try {
			// Pass to GUI
			getSession().onPause();
		} catch (Throwable e) {
			OffersLog.e("Offers", "Error: " + e);
		}
	}
	
	public void onResume() {
		
		OffersLog.publicAPI("Offers", "onResume");
		
		try {
			// Pass to GUI
			getSession().onResume();
		} catch (Throwable e) {
			OffersLog.e("Offers", "Error: " + e);
		}
	}

	//-------------------------------------
	//  Private Methods
	//-------------------------------------
	
    private OfferPrivateSession getSession() {
		// Created lazily on first use, and again after closeSession() has cleared it. Each
		// creation needs a non-null context.
		if (privateSession == null) {
			privateSession = createOfferPrivateSession();
		}
		return privateSession;	
    }
    
    private OfferPrivateSession createOfferPrivateSession() {
    	
    	// The concrete class is found by name and built through its static getInstance_(Context),
    	// so this file has no compile-time link to it. Lookup failures are rethrown as
    	// IllegalStateException with the cause attached, the same type the null-context check
    	// throws.
    	try {
	    	// We need to have a context set
	    	if (context == null)
	    		throw new IllegalStateException("Offers Error: No static context set yet");

	    	// Get the class
    		Class<?> privateSessionClass = Class.forName("com.velteno.liboffers.session.OfferPrivateSession_");
	    	
	    	// Get the static getInstance_(Context) method
	    	Method getInstanceMethod = privateSessionClass.getMethod("getInstance_", Context.class);
	
	    	// Invoke it statically with the context to get the instance
            return (OfferPrivateSession) getInstanceMethod.invoke(null, context);

		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("Offers Error: Unable to get the private session class", e);
		} catch (NoSuchMethodException e) {
			throw new IllegalStateException("Offers Error: Unable to get the getInstance() method", e);
		} catch (InvocationTargetException e) {
			// Wraps any exception thrown inside getInstance_ itself.
			throw new IllegalStateException("Offers Error: Unable to call method", e);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("Offers Error: Unable to call method", e);
		} 
    }
}
