package com.bralerix.pat.engine.data;

/**
 * The signed-in user's profile; UserProfileManager holds a field of this type and nothing fills it.
 */
public class Profile {
}
