package inapp.model

/**
 * A test session event waiting in the cache to be uploaded.
 */
class TestInAppEvent(val dataPoint: DataPoint)
