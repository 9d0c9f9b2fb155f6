// Stand-in for Firebase's FirebaseInstanceId (this API is in no served version). No Firebase
// server is reached: the token is an id made on this device, once per process.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private String token;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null)
            instance = new FirebaseInstanceId();
        return instance;
    }

    /**
     * Never gives null here, where Firebase's getToken() gives null until its token has been
     * fetched.
     */
    public synchronized String getToken() {
        if (token == null)
            token = UUID.randomUUID().toString();
        return token;
    }
}
