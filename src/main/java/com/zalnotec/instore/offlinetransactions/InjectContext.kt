/*
 * Supplies an Android Context from Koin through a no-argument function, so the lookup can be
 * handed around and run later.
 */
package com.zalnotec.instore.offlinetransactions

import android.content.Context
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

// Resolves a Context from the component's own scope, or from the root scope otherwise.
class InjectContext (
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
): (() -> Any?) {
    /**
     * The lookup runs on each call with the stored qualifier and parameters, not when this object
     * is built.
     */
    override fun invoke(): Any? =
        when (component) {
            is KoinScopeComponent -> component.scope.get(
                Context::class,
                qualifier,
                parameters
            )
            else -> component.getKoin().scopeRegistry.rootScope.get(Context::class, qualifier, parameters)
        }
}
