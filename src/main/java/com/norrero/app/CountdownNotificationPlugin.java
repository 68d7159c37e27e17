/*
 * Registers a Capacitor plugin named CountdownNotification that declares no methods.
 */
package com.norrero.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "CountdownNotification")
public class CountdownNotificationPlugin extends Plugin {}
