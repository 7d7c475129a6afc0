// Stand-in for the platform's sort direction.
package kd.bos.entity.filter;

public enum SortType {
    ASC, DESC
}
