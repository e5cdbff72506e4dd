// Stand-in for Play services' Person (play-services-plus, not served): a Google+ profile.
package com.google.android.gms.plus.model.people;

public interface Person {
}
