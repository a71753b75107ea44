/*
 * Builds StreamListViewModel objects for Dagger from one DataStoreRepository provider. create()
 * wraps the provider in a factory, and each get() resolves the repository and calls newInstance,
 * which runs the constructor.
 */
package com.dorsara.player.model;

import com.dorsara.player.datastore.DataStoreRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class StreamListViewModel_Factory implements Factory<StreamListViewModel> {
  private final Provider<DataStoreRepository> dataStoreProvider;

  public StreamListViewModel_Factory(Provider<DataStoreRepository> dataStoreProvider) {
    this.dataStoreProvider = dataStoreProvider;
  }

  @Override
  public StreamListViewModel get() {
    // The provider is consulted on each call, so the factory does not hold the repository and
    // every call yields a new view model.
    return newInstance(dataStoreProvider.get());
  }

  public static StreamListViewModel_Factory create(
      Provider<DataStoreRepository> dataStoreProvider) {
    return new StreamListViewModel_Factory(dataStoreProvider);
  }

  public static StreamListViewModel newInstance(DataStoreRepository dataStore) {
    return new StreamListViewModel(dataStore);
  }
}
