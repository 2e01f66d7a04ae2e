// Stand-in for Firebase Storage's StorageReference: the app only declares a field of this type.
package com.google.firebase.storage;

public class StorageReference {
}
