/*
 * Creates ResourcesProvider objects from a Context held by a Dagger provider. get() asks that
 * provider for the context and passes it to newInstance, which runs the constructor.
 */
package com.dorsara.player.model;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ResourcesProvider_Factory implements Factory<ResourcesProvider> {
  private final Provider<Context> contextProvider;

  public ResourcesProvider_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ResourcesProvider get() {
    // Nothing is cached, so each get() builds a new ResourcesProvider from whatever context the
    // provider returns at that moment.
    return newInstance(contextProvider.get());
  }

  public static ResourcesProvider_Factory create(Provider<Context> contextProvider) {
    return new ResourcesProvider_Factory(contextProvider);
  }

  public static ResourcesProvider newInstance(Context context) {
    return new ResourcesProvider(context);
  }
}
