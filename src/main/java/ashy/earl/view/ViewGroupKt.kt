/*
 * Child lookup on ViewGroup that throws IndexOutOfBoundsException rather than returning null.
 */
package ashy.earl.view

import android.view.View
import android.view.ViewGroup

fun ViewGroup.getChild(i: Int): View = when (val c = getChildAt(i)) {
    null  -> throw IndexOutOfBoundsException("Index: $i, Size: $childCount")
    else  -> c
}
