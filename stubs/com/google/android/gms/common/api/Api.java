// Stand-in for Play services' Api (Play services cannot run here): a token passed to GoogleApiClient.Builder.addApi.
package com.google.android.gms.common.api;

public class Api<O> {
}
