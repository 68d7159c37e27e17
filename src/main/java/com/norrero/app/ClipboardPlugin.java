/*
 * Registers a Capacitor plugin named Clipboard that declares no methods.
 */
package com.norrero.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Clipboard")
public class ClipboardPlugin extends Plugin {}
