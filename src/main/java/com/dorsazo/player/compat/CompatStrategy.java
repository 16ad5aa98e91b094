package com.dorsazo.player.compat;

/**
 * A device family's workarounds; CompatibleManager picks one by model and hardware.
 */
public interface CompatStrategy {
}
