// Stand-in for Firebase Storage's FirebaseStorage: the app only keeps the shared instance.
package com.google.firebase.storage;

public class FirebaseStorage {

    private static FirebaseStorage instance;

    private FirebaseStorage() {
    }

    public static synchronized FirebaseStorage getInstance() {
        // Needs no FirebaseApp; the library throws IllegalStateException without one.
        if (instance == null) instance = new FirebaseStorage();
        return instance;
    }
}
