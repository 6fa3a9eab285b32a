// Stand-in for Firebase App Check (see FirebaseAppCheck): the provider factory type.
package com.google.firebase.appcheck;

public interface AppCheckProviderFactory {
}
