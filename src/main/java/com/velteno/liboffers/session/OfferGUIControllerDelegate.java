/*
 * Declares two callbacks for an object the GUI controller holds weakly as its delegate.
 */
package com.velteno.liboffers.session;

interface OfferGUIControllerDelegate {
    public void guiControllerWillTakeOverScreen();
    public void guiControllerWillResignScreen();
}
