/*
 * Part of the replacement API server (see ApiServer): the endpoints of the orders screens.
 */
package apiserver;

class OrdersApi {
	static void register(ApiServer server) {
	}
}
