/*
 * Card image data paired with a token, both exposed as plain strings.
 */
package com.priverix.macman.sdk.model;

public interface CardImage {

    String getToken();

    String getImage();
}
