/*
 * Builds VideoWallListViewModel objects for Dagger from one DataStoreRepository provider. create()
 * wraps the provider in a factory, and each get() resolves the repository and calls newInstance,
 * which runs the constructor.
 */
package com.dorsara.player.model;

import com.dorsara.player.datastore.DataStoreRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class VideoWallListViewModel_Factory implements Factory<VideoWallListViewModel> {
  private final Provider<DataStoreRepository> dataStoreProvider;

  public VideoWallListViewModel_Factory(Provider<DataStoreRepository> dataStoreProvider) {
    this.dataStoreProvider = dataStoreProvider;
  }

  @Override
  public VideoWallListViewModel get() {
    // The repository is fetched on each call, not stored at construction, so every get() creates a
    // new view model with the provider's current value.
    return newInstance(dataStoreProvider.get());
  }

  public static VideoWallListViewModel_Factory create(
      Provider<DataStoreRepository> dataStoreProvider) {
    return new VideoWallListViewModel_Factory(dataStoreProvider);
  }

  public static VideoWallListViewModel newInstance(DataStoreRepository dataStore) {
    return new VideoWallListViewModel(dataStore);
  }
}
