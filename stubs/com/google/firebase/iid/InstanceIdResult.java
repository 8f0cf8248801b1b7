/*
 * Lacks Firebase's getId().
 */
package com.google.firebase.iid;

/** Stand-in for Firebase's InstanceIdResult (see FirebaseInstanceId): the instance token. */
public interface InstanceIdResult {
    String getToken();
}
