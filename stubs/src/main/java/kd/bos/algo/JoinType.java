// Stand-in for the platform's data set join kinds.
package kd.bos.algo;

public enum JoinType {
    /**
     * This stub defines only INNER, while the platform's JoinType also offers outer joins such as
     * LEFT and RIGHT.
     */
    INNER
}
