/*
 * Function object that resolves DeviceDetails from Koin on each invocation. It looks in the
 * component's own scope when the component is a KoinScopeComponent, and otherwise in the root
 * scope, passing the qualifier and parameters unchanged.
 */
package com.zalnotec.instore.networkaffinity

import com.zalnotec.instore.util.device.DeviceDetails

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class NetworkAffinitySpecialInjectDeviceDetails (
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> DeviceDetails {
    /**
     * Nothing is cached, so each call asks Koin again and sees whatever that scope currently
     * provides.
     */
    override fun invoke(): DeviceDetails {
        return if (component is KoinScopeComponent) {
            component.scope.get<DeviceDetails>(qualifier, parameters)
        } else {
            component.getKoin().scopeRegistry.rootScope.get<DeviceDetails>(qualifier, parameters)
        }
    }
}
