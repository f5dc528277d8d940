// Stand-in for the Umeng update SDK's UpdateResponse: a plain class, not the real SDK.
// With no update source no instance is ever filled in.
package com.umeng.update;

public class UpdateResponse {
}
