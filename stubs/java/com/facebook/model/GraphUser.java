// Stand-in for the Facebook SDK's GraphUser (com.facebook.model): the signed-in user as the Facebook
// Graph service describes it. No session opens on this machine, so no such user is ever handed out.
package com.facebook.model;

public interface GraphUser {
	String getId();
}
