package com.elbedor.android.lib.hub.responses;

/**
 * The (empty) answer of oauth/return403, which always refuses the token.
 */
public class Return403Response extends ElbedorHubResponse {
}
