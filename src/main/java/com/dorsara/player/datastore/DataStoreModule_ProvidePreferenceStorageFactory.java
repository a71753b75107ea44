/*
 * Supplies a DataStoreRepository for Dagger injection: get() takes a Context from the injected
 * provider and passes it through the static helper to
 * DataStoreModule.INSTANCE.providePreferenceStorage, and other callers can use that helper
 * directly.
 */
package com.dorsara.player.datastore;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DataStoreModule_ProvidePreferenceStorageFactory implements Factory<DataStoreRepository> {
  private final Provider<Context> contextProvider;

  public DataStoreModule_ProvidePreferenceStorageFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public DataStoreRepository get() {
    return providePreferenceStorage(contextProvider.get());
  }

  public static DataStoreModule_ProvidePreferenceStorageFactory create(
      Provider<Context> contextProvider) {
    return new DataStoreModule_ProvidePreferenceStorageFactory(contextProvider);
  }

  public static DataStoreRepository providePreferenceStorage(Context context) {
    // Throws instead of returning if the module method yields null, so no null repository is ever
    // injected.
    return Preconditions.checkNotNullFromProvides(DataStoreModule.INSTANCE.providePreferenceStorage(context));
  }
}
