/*
 * Hands Dagger the key-set marker from the StreamEditorViewModel key module through one shared
 * factory instance.
 */
package com.dorsara.player.model;

import dagger.internal.Factory;

public final class StreamEditorViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static StreamEditorViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // The holder class is loaded on first use, so the single instance is created lazily and once,
    // and JVM class initialization makes that thread-safe.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return StreamEditorViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final StreamEditorViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new StreamEditorViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
