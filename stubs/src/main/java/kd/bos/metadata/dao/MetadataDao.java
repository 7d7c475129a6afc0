// Stand-in for the platform's metadata reader: entity metadata of a form, built from its schema file.
package kd.bos.metadata.dao;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.entity.EntityMetadata;

public final class MetadataDao {

    private MetadataDao() {
    }

    /** Metadata ids are the form numbers here: the number when the form has a schema, else null. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return EntityMetadataCache.getDataEntityType(number) == null ? null : number;
    }

    /** The EntityMetadata of the form for MetaCategory.Entity; null for an unknown form or another category. */
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(id);
        return type == null || category != MetaCategory.Entity ? null : new EntityMetadata(type);
    }
}
