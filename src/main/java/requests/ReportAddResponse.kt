/*
 * Whether the backend accepted one batch of tracked data.
 */
package requests

class ReportAddResponse(val isSuccess: Boolean)
