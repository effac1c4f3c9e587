// Stand-in for the Firebase client's ValueEventListener (com.firebase.client): told the value at a
// location of the in-memory Firebase tree when it is added and each time a write changes it.
package com.firebase.client;

public interface ValueEventListener {
	void onDataChange(DataSnapshot snapshot);

	void onCancelled(FirebaseError error);
}
