package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Stands in for the platform: a date field.
 */
public class DateProp implements IDataEntityProperty {
}
