/*
 * Hands Dagger the key-set marker from the VideoWallEditorViewModel key module through one shared
 * factory instance.
 */
package com.dorsara.player.model;

import dagger.internal.Factory;

public final class VideoWallEditorViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static VideoWallEditorViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // The nested holder is loaded on first use, so the single instance is created lazily and once,
    // and JVM class initialization keeps that thread-safe.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return VideoWallEditorViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final VideoWallEditorViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new VideoWallEditorViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
