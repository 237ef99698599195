package kd.bos.dataentity.metadata;

/**
 * Stands in for the platform: a field of an entity.
 */
public interface IDataEntityProperty {
}
