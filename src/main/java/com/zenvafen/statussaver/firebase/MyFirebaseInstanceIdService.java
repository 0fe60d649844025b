/*
 * Subclass of the Firebase instance ID service that adds no behavior of its own.
 */
package com.zenvafen.statussaver.firebase;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIdService extends FirebaseInstanceIdService {

}
