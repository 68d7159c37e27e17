/*
 * Registers a Capacitor plugin named Calendar that declares no methods.
 */
package com.norrero.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Calendar")
public class CalendarPlugin extends Plugin {}
