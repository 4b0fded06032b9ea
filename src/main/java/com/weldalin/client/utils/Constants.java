package com.weldalin.client.utils;

/**
 * Marker interface implemented by many classes; it holds no members.
 */
public interface Constants {
}
