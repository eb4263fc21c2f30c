/*
 * Empty base type that hub response classes such as UserProfileResponse extend.
 */
package com.elbedor.android.lib.hub.responses;

public class ElbedorHubResponse {
}
