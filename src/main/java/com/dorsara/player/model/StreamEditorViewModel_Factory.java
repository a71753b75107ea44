/*
 * Builds StreamEditorViewModel objects for Dagger from three providers: a SavedStateHandle, a
 * DataStoreRepository and a ResourcesProvider. Dagger obtains the factory through create(). Each
 * get() resolves all three providers in that order and passes them to newInstance, which calls the
 * constructor with the same argument order. A caller that already holds the three objects can call
 * newInstance directly.
 */
package com.dorsara.player.model;

import androidx.lifecycle.SavedStateHandle;

import com.dorsara.player.datastore.DataStoreRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class StreamEditorViewModel_Factory implements Factory<StreamEditorViewModel> {
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private final Provider<DataStoreRepository> dataStoreProvider;

  /**
   * Its value is given to the view model alongside the repository; the view model receives this
   * ResourcesProvider object, not a Context.
   */
  private final Provider<ResourcesProvider> resourcesProvider;

  public StreamEditorViewModel_Factory(Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<DataStoreRepository> dataStoreProvider,
      Provider<ResourcesProvider> resourcesProvider) {
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.dataStoreProvider = dataStoreProvider;
    this.resourcesProvider = resourcesProvider;
  }

  @Override
  public StreamEditorViewModel get() {
    // The argument order must match newInstance's parameters; swapping the data store and
    // resources providers would fail to compile rather than misroute, since their types differ.
    return newInstance(savedStateHandleProvider.get(), dataStoreProvider.get(), resourcesProvider.get());
  }

  public static StreamEditorViewModel_Factory create(
      Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<DataStoreRepository> dataStoreProvider,
      Provider<ResourcesProvider> resourcesProvider) {
    return new StreamEditorViewModel_Factory(savedStateHandleProvider, dataStoreProvider, resourcesProvider);
  }

  /**
   * Does no checking of its own; any null passed in reaches the constructor as is.
   */
  public static StreamEditorViewModel newInstance(SavedStateHandle savedStateHandle,
      DataStoreRepository dataStore, ResourcesProvider resourcesProvider) {
    return new StreamEditorViewModel(savedStateHandle, dataStore, resourcesProvider);
  }
}
