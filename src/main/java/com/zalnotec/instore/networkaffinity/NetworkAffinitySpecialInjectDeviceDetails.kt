package com.zalnotec.instore.networkaffinity

import com.zalnotec.instore.util.device.DeviceDetails

import kotlin.jvm.functions.Function0

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class NetworkAffinitySpecialInjectDeviceDetails (
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : Function0<DeviceDetails> {
    override fun invoke(): DeviceDetails {
        // This is the same lookup as for Context. A scope component uses its own scope and any
        // other component uses the root scope. DeviceDetails is resolved again on each invoke.
        return if (component is KoinScopeComponent) {
            val scopeContext = component.scope.get<DeviceDetails>(qualifier, parameters)
            scopeContext
        } else {
            val koinContext = component.getKoin().scopeRegistry.rootScope.get<DeviceDetails>(qualifier, parameters)
            koinContext
        }
    }
}
