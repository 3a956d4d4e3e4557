package core.data

/**
 * A request for data that a [DataSource] answers.
 */
interface DataRequest
