/*
 * Stand-in for Firebase Storage, which is not served: the object gs://BUCKET/NAME is the file
 * NAME in the folder BUCKET under the local folder named by the system property
 * "firebase.storage.root" (default: "firebase-storage" in the working directory).
 */
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    public static final String ROOT_PROPERTY = "firebase.storage.root";

    public static FirebaseStorage getInstance() {
        return new FirebaseStorage();
    }

    public StorageReference getReferenceFromUrl(String gsUrl) {
        File root = new File(System.getProperty(ROOT_PROPERTY, "firebase-storage"));
        return new StorageReference(new File(root, gsUrl.replaceFirst("^gs://", "")));
    }
}
