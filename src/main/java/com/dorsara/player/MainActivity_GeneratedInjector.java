/*
 * Declares the method ActivityC implements to inject a MainActivity instance.
 */
package com.dorsara.player;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
