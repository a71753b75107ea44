/*
 * Builds LocalPlayerViewModel objects for Dagger from two held providers, one for the
 * SavedStateHandle and one for the DataStoreRepository. Dagger obtains the factory through
 * create(). Each get() asks both providers for a value and passes the pair to newInstance, which
 * calls the view model's constructor. Code that already holds both dependencies can call
 * newInstance directly and skip the providers.
 */
package com.dorsara.player.model;

import androidx.lifecycle.SavedStateHandle;

import com.dorsara.player.datastore.DataStoreRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LocalPlayerViewModel_Factory implements Factory<LocalPlayerViewModel> {
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private final Provider<DataStoreRepository> dataStoreProvider;

  public LocalPlayerViewModel_Factory(Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<DataStoreRepository> dataStoreProvider) {
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.dataStoreProvider = dataStoreProvider;
  }

  @Override
  public LocalPlayerViewModel get() {
    // The providers are asked on every call, SavedStateHandle first, and nothing is cached here,
    // so two get() calls build two view models.
    return newInstance(savedStateHandleProvider.get(), dataStoreProvider.get());
  }

  public static LocalPlayerViewModel_Factory create(
      Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<DataStoreRepository> dataStoreProvider) {
    return new LocalPlayerViewModel_Factory(savedStateHandleProvider, dataStoreProvider);
  }

  public static LocalPlayerViewModel newInstance(SavedStateHandle savedStateHandle,
      DataStoreRepository dataStore) {
    return new LocalPlayerViewModel(savedStateHandle, dataStore);
  }
}
