package b.a.h1

import android.os.Handler
import kotlinx.coroutines.android.asCoroutineDispatcher

typealias HandlerDispatcher = kotlinx.coroutines.android.HandlerDispatcher

// kotlinx.coroutines keeps HandlerContext internal; this builds one.
internal fun HandlerContext(handler: Handler): HandlerDispatcher = handler.asCoroutineDispatcher()
