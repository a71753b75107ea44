/*
 * Declares the method SingletonC implements to inject a PlayerApp instance.
 */
package com.dorsara.player;

public interface PlayerApp_GeneratedInjector {
  void injectPlayerApp(PlayerApp playerApp);
}
