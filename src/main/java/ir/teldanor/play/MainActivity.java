/*
 * Hosts the Capacitor bridge using BridgeActivity's behavior unchanged.
 */
package ir.teldanor.play;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {}
