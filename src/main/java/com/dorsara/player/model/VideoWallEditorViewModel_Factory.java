/*
 * Builds VideoWallEditorViewModel objects for Dagger from two providers, one for the
 * SavedStateHandle and one for the DataStoreRepository. Dagger obtains the factory through
 * create(). Each get() resolves both providers and passes the values to newInstance, which calls
 * the view model's constructor. Callers that already hold the two dependencies can use newInstance
 * without providers.
 */
package com.dorsara.player.model;

import androidx.lifecycle.SavedStateHandle;

import com.dorsara.player.datastore.DataStoreRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class VideoWallEditorViewModel_Factory implements Factory<VideoWallEditorViewModel> {
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private final Provider<DataStoreRepository> dataStoreProvider;

  public VideoWallEditorViewModel_Factory(Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<DataStoreRepository> dataStoreProvider) {
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.dataStoreProvider = dataStoreProvider;
  }

  @Override
  public VideoWallEditorViewModel get() {
    // Both providers are asked on every call, SavedStateHandle first, and no result is kept, so
    // each call gives a separate view model.
    return newInstance(savedStateHandleProvider.get(), dataStoreProvider.get());
  }

  public static VideoWallEditorViewModel_Factory create(
      Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<DataStoreRepository> dataStoreProvider) {
    return new VideoWallEditorViewModel_Factory(savedStateHandleProvider, dataStoreProvider);
  }

  public static VideoWallEditorViewModel newInstance(SavedStateHandle savedStateHandle,
      DataStoreRepository dataStore) {
    return new VideoWallEditorViewModel(savedStateHandle, dataStore);
  }
}
