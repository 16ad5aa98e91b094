package com.dorsazo.remote.aidl;

// A client of the server's "debug" module, held by the module while the client's process lives.
interface IDebugListener {
}
