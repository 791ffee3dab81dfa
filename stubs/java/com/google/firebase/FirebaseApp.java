// Stand-in for Firebase (com.google.firebase.FirebaseApp): initialisation that does nothing.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    public static void initializeApp(Context context) {
    }
}
