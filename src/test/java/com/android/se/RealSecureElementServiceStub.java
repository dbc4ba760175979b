package com.android.se;

import android.se.omapi.ISecureElementService;

import org.robolectric.annotation.Implements;

/**
 * Robolectric's own shadow of ISecureElementService.Stub has no public constructor, so no binder
 * of that type could be made; this empty shadow, named in robolectric.properties, takes its place
 * and lets the real Stub run.
 */
@Implements(value = ISecureElementService.Stub.class, isInAndroidSdk = false)
public class RealSecureElementServiceStub {
}
