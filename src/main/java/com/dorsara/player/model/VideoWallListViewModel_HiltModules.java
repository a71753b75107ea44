/*
 * Registers VideoWallListViewModel with Hilt's view model lookup through two Dagger modules. One
 * places the view model in the ViewModel map, and the other adds its class to the key set.
 */
package com.dorsara.player.model;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class VideoWallListViewModel_HiltModules {
  /**
   * Never instantiated; the outer class only groups the two nested modules.
   */
  private VideoWallListViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Needs no body, because Dagger uses the injected VideoWallListViewModel itself as the map
     * value, keyed lazily by its class.
     */
    @Binds
    @IntoMap
    @LazyClassKey(VideoWallListViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(VideoWallListViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Always true; the entry's class key is what registers the view model.
     */
    @Provides
    @IntoMap
    @LazyClassKey(VideoWallListViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
