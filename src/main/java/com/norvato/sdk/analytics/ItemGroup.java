package com.norvato.sdk.analytics;

/**
 * A group of items sent together.
 */
public interface ItemGroup {
}
