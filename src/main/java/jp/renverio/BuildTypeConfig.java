/*
 * Holds a compile-time DEBUG flag, fixed to false.
 */
package jp.renverio;

public class BuildTypeConfig {
    public static final boolean DEBUG = false;
}
