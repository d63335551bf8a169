/*
 * A result is either Ok, holding a value, or Error, holding an IError, and every combinator
 * branches on that case. then and mapSuccess transform only the Ok side and pass an error through.
 * handle and mapError do the same for the error side. onSuccess and onError run a side effect and
 * return a copy of the same case. The companion turns blocks that throw into CaughtError results.
 */
package com.zalnotec.instore.util.result

import kotlin.reflect.KClass

sealed class Result<ValueT, ErrorT : IError> {
    // This offers a type-safe wrapper for an operation that might fail.

    data class Ok<ValueT, ErrorT : IError>(val value: ValueT) : Result<ValueT, ErrorT>() {
        val item: ValueT
            get() = value
    }

    data class Error<ValueT, ErrorT : IError>(val error: ErrorT) : Result<ValueT, ErrorT>() {
        /**
         * msg is computed once at construction, so later changes to the error's toString output
         * are not reflected.
         */
        val msg = error.toString()
    }

    fun getOrNull(): ValueT? = when (this) {
        is Ok -> this.value
        is Error -> null
    }

    fun getOr(defaultVal: ValueT): ValueT = when (this) {
        is Ok -> this.value
        is Error -> defaultVal
    }

    /**
     * The caller decides which exception to build from the error; createExc is never called for
     * Ok.
     */
    fun <E : Exception> getOrThrow(createExc: (ErrorT) -> E): ValueT = when (this) {
        is Ok -> this.value
        is Error -> throw createExc(this.error)
    }

    /**
     * The Error branch builds a new Error instead of returning this, because the value type
     * changes to OutT.
     */
    fun <OutT> then(mapFun: (ValueT) -> Result<OutT, ErrorT>): Result<OutT, ErrorT> = when (this) {
        is Ok -> mapFun(this.value)
        is Error -> Error(this.error)
    }

    fun <OutT : IError> handle(mapFun: (ErrorT) -> Result<ValueT, OutT>): Result<ValueT, OutT> = when (this) {
        is Ok -> Ok(this.value)
        is Error -> mapFun(this.error)
    }

    fun <OutT> mapSuccess(mapFun: (ValueT) -> OutT): Result<OutT, ErrorT> = when (this) {
        is Ok -> Ok(mapFun(this.value))
        is Error -> Error(this.error)
    }

    fun <OutT : IError> mapError(mapFun: (ErrorT) -> OutT): Result<ValueT, OutT> = when (this) {
        is Ok -> Ok(this.value)
        is Error -> Error(mapFun(this.error))
    }

    fun onSuccess(block: (ValueT) -> Unit): Result<ValueT, ErrorT> = when (this) {
        is Ok -> {
            block(this.value)
            Ok(this.value)
        }
        is Error -> Error(this.error)
    }

    fun onError(block: (ErrorT) -> Unit): Result<ValueT, ErrorT> = when (this) {
        is Error -> {
            block(this.error)
            Error(this.error)
        }
        is Ok -> Ok(this.value)
    }

    companion object {
        fun <ErrorT : IError> Ok() = Ok<Unit, ErrorT>(Unit)

        fun <ValueT> Error(message: String) = Error<ValueT, SimpleError>(SimpleError(message))

        /**
         * Gives the error of the first failing result in argument order, or null when none fail or
         * no results are passed.
         */
        fun <ValueT, ErrorT : IError> getFirstError(vararg results: Result<ValueT, ErrorT>): ErrorT? =
            results.asSequence().filterIsInstance<Error<ValueT, ErrorT>>().firstOrNull()?.error

        /**
         * Only exceptions that are instances of E become CaughtError results; any other exception
         * is rethrown unchanged.
         */
        inline fun <reified E : Exception, R> runCatching(excType: KClass<E>, block: () -> R): Result<R, CaughtError<E>> = try {
            Ok(block())
        } catch (exc: Exception) {
            if (exc is E) {
                Error(CaughtError<E>(exc))
            } else {
                throw exc
            }
        }

        /**
         * Catches any Exception, but Throwables that are not Exceptions still propagate.
         */
        fun <R> runCatching(block: () -> R): Result<R, CaughtError<Exception>> = try {
            Ok(block())
        } catch (exc: Exception) {
            Error(CaughtError(exc))
        }
    }
}
