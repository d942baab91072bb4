package com.facebook;

import android.content.Intent;

/**
 * Stand-in for the Facebook SDK's callback manager (no registry serves the Facebook SDK): the stand-in's login answers without an activity result, so there is nothing to route here.
 */
public interface CallbackManager {

    /**
     * @return whether the result belonged to a Facebook request; never, here
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
