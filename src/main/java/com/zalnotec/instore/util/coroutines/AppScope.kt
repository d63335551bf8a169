/*
 * Application-wide scope whose context adds GlobalExceptionHandler to GlobalScope for uncaught
 * failures.
 */
package com.zalnotec.instore.util.coroutines

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.plus

val AppScope = GlobalScope + GlobalExceptionHandler
