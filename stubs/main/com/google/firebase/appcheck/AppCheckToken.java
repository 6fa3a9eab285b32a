// Stand-in for Firebase App Check (see FirebaseAppCheck): the token type.
package com.google.firebase.appcheck;

public abstract class AppCheckToken {
    public abstract String getToken();
}
