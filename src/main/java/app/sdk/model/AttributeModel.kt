package app.sdk.model

/**
 * An attribute to track: its name, value and type.
 */
class AttributeModel(val name: String, val value: Any, val type: AttributeType)
