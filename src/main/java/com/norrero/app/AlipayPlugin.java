/*
 * Registers a Capacitor plugin named Alipay that declares no methods.
 */
package com.norrero.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Alipay")
public class AlipayPlugin extends Plugin {}
