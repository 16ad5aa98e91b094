package com.dorsazo.player.compat;

/**
 * Skyworth boards on MStar hardware ("nike").
 */
public class SkyworthMstarCompat extends DefaultCompat {
}
