/*
 * Hilt module that builds the app's single DataStoreRepository by wrapping the DataStore obtained
 * from the application context.
 */
package com.dorsara.player.datastore

import android.content.Context
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object DataStoreModule {

    @Singleton
    @Provides
    fun providePreferenceStorage(@ApplicationContext context: Context): DataStoreRepository =
        DataStoreRepositoryImpl(context.getDataStore())
}
