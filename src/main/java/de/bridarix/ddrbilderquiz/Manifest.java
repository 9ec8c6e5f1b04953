/*
 * Holds one custom permission name, scoped to this package, as a string constant.
 */
package de.bridarix.ddrbilderquiz;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="de.bridarix.ddrbilderquiz.permission.C2D_MESSAGE";
    }
}
