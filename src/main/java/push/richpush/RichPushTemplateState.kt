/*
 * Tracks custom collapsed and expanded template use, and backup re-rendering defaults to true.
 */
package push.richpush

internal data class RichPushTemplateState(
    val hasCustomCollapsedTemplate: Boolean = false,
    val hasCustomExpandedTemplate: Boolean = false,
    val shouldReRenderBackupTemplate: Boolean = true
)
