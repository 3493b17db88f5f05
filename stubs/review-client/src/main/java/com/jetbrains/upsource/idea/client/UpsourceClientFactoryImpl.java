// Stand-in client library of the review server: the factory the plug-in finds through ServiceLoader.
package com.jetbrains.upsource.idea.client;

/** The plug-in creates UpsourceAuthorizationProviderImpl itself, by reflection, with this factory. */
public class UpsourceClientFactoryImpl extends UpsourceClientFactory {
}
