/*
 * Hands Dagger the key-set marker from the VideoWallListViewModel key module through one shared
 * factory instance.
 */
package com.dorsara.player.model;

import dagger.internal.Factory;

public final class VideoWallListViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static VideoWallListViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // InstanceHolder is loaded on the first call, so the single instance is built lazily and once,
    // with JVM class initialization keeping that thread-safe.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return VideoWallListViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final VideoWallListViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new VideoWallListViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
