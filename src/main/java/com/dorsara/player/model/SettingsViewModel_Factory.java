/*
 * Builds SettingsViewModel objects for Dagger from a single DataStoreRepository provider. create()
 * wraps the provider in a factory, and get() resolves it and calls newInstance, which runs the
 * constructor.
 */
package com.dorsara.player.model;

import com.dorsara.player.datastore.DataStoreRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SettingsViewModel_Factory implements Factory<SettingsViewModel> {
  private final Provider<DataStoreRepository> dataStoreProvider;

  public SettingsViewModel_Factory(Provider<DataStoreRepository> dataStoreProvider) {
    this.dataStoreProvider = dataStoreProvider;
  }

  @Override
  public SettingsViewModel get() {
    // The repository is resolved on each call rather than at construction, so the factory can
    // exist before the repository is ready.
    return newInstance(dataStoreProvider.get());
  }

  public static SettingsViewModel_Factory create(Provider<DataStoreRepository> dataStoreProvider) {
    return new SettingsViewModel_Factory(dataStoreProvider);
  }

  public static SettingsViewModel newInstance(DataStoreRepository dataStore) {
    return new SettingsViewModel(dataStore);
  }
}
