/*
 * Part of the replacement API server (see ApiServer): the endpoints of the deals screens.
 */
package apiserver;

class DealsApi {
	static void register(ApiServer server) {
	}
}
