/*
 * The two request methods a NetworkRequest can carry.
 */
package network

enum class HttpMethod {
    GET,
    POST
}
