package com.dorsazo.player.compat;

/**
 * Skyworth boards on Realtek hardware ("rtd").
 */
public class SkyworthRtkCompat extends DefaultCompat {
}
