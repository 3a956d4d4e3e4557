package app.sdk.evaluator

import org.json.JSONArray
import org.json.JSONObject

/**
 * Evaluates an attribute filter against an event's attributes. A filter is a condition,
 * {"name": "amount", "operator": "greaterThan", "value": 10}, with the operators is, isNot,
 * contains, greaterThan, lessThan, in (value: an array) and exists (value: true or false), or a
 * group, {"filter_operator": "and" or "or", "filters": [...]}. A missing attribute fails every
 * condition but exists.
 */
class ConditionEvaluator(private val filter: JSONObject, private val attributes: JSONObject) {

    fun evaluate(): Boolean = evaluate(filter)

    private fun evaluate(filter: JSONObject): Boolean {
        if (filter.has("filter_operator")) {
            val filters = filter.getJSONArray("filters")
            val results = (0 until filters.length()).map { evaluate(filters.getJSONObject(it)) }
            // Every sub-filter is evaluated; an empty group is true under "and" and false
            // otherwise, and any operator but "and" acts as "or".
            return if (filter.getString("filter_operator") == "and") results.all { it } else results.any { it }
        }
        val name = filter.getString("name")
        val operator = filter.getString("operator")
        // Presence is compared with value, default true: "exists" with value false passes when the
        // attribute is absent.
        if (operator == "exists") return attributes.has(name) == filter.optBoolean("value", true)
        // Compared as text, so under "is" 10 and 10.0 differ.
        val actual = attributes.opt(name)?.toString() ?: return false
        // get throws JSONException when "value" is missing.
        val expected = filter.get("value")
        // greaterThan and lessThan throw NumberFormatException on text that is not a number; "in"
        // throws ClassCastException when value is not an array.
        return when (operator) {
            "is" -> actual == expected.toString()
            "isNot" -> actual != expected.toString()
            "contains" -> actual.contains(expected.toString())
            "greaterThan" -> actual.toDouble() > expected.toString().toDouble()
            "lessThan" -> actual.toDouble() < expected.toString().toDouble()
            "in" -> (expected as JSONArray).let { values -> (0 until values.length()).any { values.get(it).toString() == actual } }
            else -> throw IllegalArgumentException("Unknown operator: $operator")
        }
    }
}
