// Stand-in for Firebase Realtime Database's DatabaseError: the in-memory database never fails,
// so no instance is ever made; the app only names the type in its onCancelled callbacks.
package com.google.firebase.database;

public class DatabaseError {

    private DatabaseError() {
    }
}
