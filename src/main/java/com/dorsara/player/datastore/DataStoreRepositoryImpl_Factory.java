/*
 * Builds a DataStoreRepositoryImpl for Dagger by taking a DataStore<Preferences> from the injected
 * provider and passing it to the constructor through newInstance.
 */
package com.dorsara.player.datastore;

import androidx.datastore.core.DataStore;
import androidx.datastore.preferences.core.Preferences;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DataStoreRepositoryImpl_Factory implements Factory<DataStoreRepositoryImpl> {
  private final Provider<DataStore<Preferences>> dataStoreProvider;

  public DataStoreRepositoryImpl_Factory(Provider<DataStore<Preferences>> dataStoreProvider) {
    this.dataStoreProvider = dataStoreProvider;
  }

  @Override
  public DataStoreRepositoryImpl get() {
    // Nothing is cached here: each call asks the provider again and builds a new repository, so
    // any sharing must come from how this factory is wrapped.
    return newInstance(dataStoreProvider.get());
  }

  public static DataStoreRepositoryImpl_Factory create(
      Provider<DataStore<Preferences>> dataStoreProvider) {
    return new DataStoreRepositoryImpl_Factory(dataStoreProvider);
  }

  public static DataStoreRepositoryImpl newInstance(DataStore<Preferences> dataStore) {
    return new DataStoreRepositoryImpl(dataStore);
  }
}
