/*
 * Gives code one compile-time constant per custom permission string, so each is referred to by
 * field rather than typed out.
 */
package com.lorbeza.story;

/**
 * Permission names declared under this app's package, com.lorbeza.story.
 */
public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE="com.lorbeza.story.permission.C2D_MESSAGE";
        public static final String RECEIVE_ADM_MESSAGE="com.lorbeza.story.permission.RECEIVE_ADM_MESSAGE";
        public static final String UA_DATA="com.lorbeza.story.permission.UA_DATA";
    }
}
