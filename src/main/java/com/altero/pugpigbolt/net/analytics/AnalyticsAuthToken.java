/*
 * Optional interface an analytics module implements to receive the auth token.
 */
package com.altero.pugpigbolt.net.analytics;

/**
 * A provider that wants the third-party auth token.
 */
public interface AnalyticsAuthToken {
    void setAuthToken(String authToken);
}
