package com.dorsazo.server.client

/**
 * A server module can't be reached: 1 the server binding failed, 2 the server package is missing,
 * 3 its signature doesn't match, 4 the module didn't connect in time.
 */
class ServiceException(val code: Int) : Exception("Server module unusable: $code")
