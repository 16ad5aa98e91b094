/*
 * Adds nothing to DefaultCompat; CompatibleManager picks it from a model substring.
 */
package com.dorsazo.player.compat;

public class KonkaCompat extends DefaultCompat {

}
