package com.dorsazo.server.json

import c.a.e.a_2
import c.a.e.b_2
import c.a.e.g
import c.a.e.l
import c.a.e.q

/**
 * Built once, on the first defaultJson call, and shared by every caller.
 */
private val json by lazy {
    l.a {
        b(true)
        a(true)
        c(true)
    }
}

fun a_2.defaultJson() = json

/**
 * default is returned when the key is absent or either conversion step yields null.
 */
fun q.getInt(key:String, default:Int = 0) : Int{
    val f = get(key)
    val s = if (f != null) g.a(f) else null
    return if (s != null) g.b(s) ?: default else default
}

fun q.getLong(key:String, default:Long = 0) : Long{
    val f = get(key)
    val s = if (f != null) g.a(f) else null
    return if (s != null) g.d(s) ?: default else default
}

/**
 * Unlike getLong, there is no fallback, so callers can tell a missing value from zero.
 */
fun q.getLongOrNull(key:String) : Long? {
    val f = get(key)
    val s = if (f != null) g.a(f) else null
    return if (s != null) g.d(s) else null
}

fun q.getString(key:String, default:String = "") : String {
    val f = get(key)
    val s = if (f != null) g.a(f) else null
    return if (s != null) g.i(s) ?: default else default
}

/**
 * Null when the key is absent or holds a value of another type.
 */
fun q.getObject(key:String) : q? {
    return get(key) as? q
}

fun q.getArray(key:String) : b_2? {
    return get(key) as? b_2
}

fun b_2.getObjectAt(i:Int) : q? {
    return a(i) as? q
}
