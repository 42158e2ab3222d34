/* Stand-in for the realtime database's error (firebase-database is not served here): the in-memory tree never cancels a listener. */
package com.google.firebase.database;

public class DatabaseError {
}
