/*
 * Hands Dagger the key-set marker from the LocalPlayerViewModel key module through one shared
 * factory instance.
 */
package com.dorsara.player.model;

import dagger.internal.Factory;

public final class LocalPlayerViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static LocalPlayerViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // InstanceHolder is loaded on the first call, so the single instance is built lazily and once,
    // with JVM class initialization keeping that thread-safe.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return LocalPlayerViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final LocalPlayerViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new LocalPlayerViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
