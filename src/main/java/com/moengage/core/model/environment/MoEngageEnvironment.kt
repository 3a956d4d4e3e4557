package com.moengage.core.model.environment

/**
 * The environment of the environment config: the same values as [environment.EnvironmentType].
 */
typealias MoEngageEnvironment = environment.EnvironmentType
