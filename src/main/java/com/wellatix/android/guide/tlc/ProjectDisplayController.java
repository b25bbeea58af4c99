/*
 * An exception thrown by an implementation is not caught in DisplayController.handle; it reaches
 * handle's caller.
 */
package com.wellatix.android.guide.tlc;

import android.content.Context;
import android.content.Intent;

/**
 * A project's own screens; DisplayController asks it first and falls back where it answers null.
 */
public interface ProjectDisplayController {
	Intent handle(Context pContext, TravelItem pTravelItem) throws Exception;
}
