/*
 * Part of the replacement API server (see ApiServer): the endpoints of the account screens.
 */
package apiserver;

class AccountApi {
	static void register(ApiServer server) {
	}
}
