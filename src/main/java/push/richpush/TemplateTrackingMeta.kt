/*
 * Identifies a template, card and widget for tracking, with a readable toString.
 */
package push.richpush

internal class TemplateTrackingMeta(
    val templateName: String,
    val cardId: Int,
    val widgetId: Int,
) {
    override fun toString(): String {
        return "TemplateTrackingMeta(templateName='$templateName', cardId=$cardId, widgetId=$widgetId)"
    }
}
