/*
 * Sealed base that lets Handler-backed dispatchers serve as the main coroutine dispatcher.
 */
package handler

import kotlinx.coroutines.MainCoroutineDispatcher

sealed class HandlerDispatcher : MainCoroutineDispatcher()
