// Part of the Glide stand-in: where a resource came from.
package com.bumptech.glide.load;

public enum DataSource {
    LOCAL
}
