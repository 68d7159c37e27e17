/*
 * Registers a Capacitor plugin named ScreenOrientation that declares no methods of its own.
 */
package com.norrero.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ScreenOrientation")
public class ScreenOrientationPlugin extends Plugin {}
