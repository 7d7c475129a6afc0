// Stand-in for the platform's metadata categories: which kind of design metadata is read.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form,
    Entity
}
