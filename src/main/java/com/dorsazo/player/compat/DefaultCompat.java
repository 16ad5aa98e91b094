/*
 * CompatStrategy with no overrides: CompatibleManager's fallback and the base other strategies
 * extend.
 */
package com.dorsazo.player.compat;

public class DefaultCompat implements CompatStrategy {

}
