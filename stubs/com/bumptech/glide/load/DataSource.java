package com.bumptech.glide.load;

/**
 * Part of the Glide stand-in: where a resource came from.
 */
public enum DataSource {
    LOCAL
}
