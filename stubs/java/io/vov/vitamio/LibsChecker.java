/*
 * Stand-in for Vitamio's LibsChecker (io.vov.vitamio is served by no registry). The stand-in
 * player needs no native libraries, so the check always passes.
 */
package io.vov.vitamio;

import android.app.Activity;

public class LibsChecker {

    public static boolean checkVitamioLibs(Activity context) {
        return true;
    }
}
