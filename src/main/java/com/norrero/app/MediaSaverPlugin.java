/*
 * Registers a Capacitor plugin named MediaSaver that declares no methods.
 */
package com.norrero.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "MediaSaver")
public class MediaSaverPlugin extends Plugin {}
