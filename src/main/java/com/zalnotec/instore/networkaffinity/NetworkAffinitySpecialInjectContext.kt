/*
 * Function object that resolves a Context from Koin each time it is invoked. A scoped component
 * uses its own scope, and any other component uses the root scope of its Koin instance, with the
 * given qualifier and parameters passed through.
 */
package com.zalnotec.instore.networkaffinity

import android.content.Context

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class NetworkAffinitySpecialInjectContext (
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> Context {
    /**
     * Resolves on every call and does not cache. A missing definition fails inside Koin's get.
     */
    override fun invoke(): Context {
        return if (component is KoinScopeComponent) {
            component.scope.get<Context>(qualifier, parameters)
        } else {
            component.getKoin().scopeRegistry.rootScope.get<Context>(qualifier, parameters)
        }
    }
}
