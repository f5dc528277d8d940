/*
 * Part of the replacement API server (see ApiServer): the endpoints of the more screens.
 */
package apiserver;

class MoreApi {
	static void register(ApiServer server) {
	}
}
